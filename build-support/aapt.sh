#!/usr/bin/env bash
# Resource step (run by Maven in generate-sources, see pom.xml):
#  - unpacks res/ and AndroidManifest.xml of every AAR on the test classpath
#    (an AAR is recognised as the .aar lying next to its classes.jar twin in the local repository),
#  - compiles src/main/res + all AAR res with aapt against the API-29 framework-res.apk into
#    resources.ap_ (binary resources + binary manifest, read by Robolectric),
#  - generates R.java for every AAR package (--extra-packages); the app's own R.java is
#    hand-written, so the generated one for the app package is deleted.
#
# Usage: aapt.sh <classpath file> <output dir> <generated sources dir>
set -euo pipefail
CP_FILE=$1 OUT=$2 GEN=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)

rm -rf "$OUT/aars" "$OUT/resources.ap_" "$GEN"
mkdir -p "$OUT/aars" "$GEN"

res_dirs=(-S "$BASE/src/main/res")   # first -S wins on conflicts
pkgs=()
i=0
for jar in $(tr ':' ' ' < "$CP_FILE"); do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] || continue
  i=$((i + 1))
  d=$(printf '%s/aars/%03d-%s' "$OUT" "$i" "$(basename "${aar%.aar}")")
  unzip -qq "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]   # 11: AAR without res/
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  if [ -d "$d/res" ]; then res_dirs+=(-S "$d/res"); fi
done

# aapt2-only shorthand <id name="x"/> (lifecycle, activity, savedstate): spell it the aapt(1) way.
grep -rlZ --include='*.xml' '<id name=' "$OUT/aars" | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# framework-res.apk is API 29: attributes added later are unknown to aapt. androidx.core
# declares <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem. Deleting it
# would remove the field R.styleable.ColorStateListItem_android_lStar that core's
# ColorStateListInflaterCompat reads on SDK >= 31 (NoSuchFieldError for any tinted vector).
# A local attr named android_lStar yields the same field name; no XML can set it, so
# hasValue() is false and core falls back to app:lStar, as on a device without android:lStar.
grep -rlZ --include='*.xml' 'name="android:lStar"' "$OUT/aars" \
  | xargs -0 -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'

# framework-res.apk is API 29: foregroundServiceType="microphone" (API 30) is unknown to aapt. aapt
# compiles a copy without it; Robolectric reads the source manifest (test_config.properties).
sed 's/ android:foregroundServiceType="microphone"//' "$MANIFEST" > "$OUT/AndroidManifest.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vxF "$APP_PKG" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${res_dirs[@]}" \
  -F "$OUT/resources.ap_" -J "$GEN" --extra-packages "$extra" \
  > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }

rm -f "$GEN/${APP_PKG//.//}/R.java"   # src/main/java has the hand-written one

# every id in the hand-written R.java that has a resource must be the id aapt gave it (pin it in res/values/public.xml)
R_JAVA=$BASE/src/main/java/${APP_PKG//.//}/R.java
aapt dump resources "$OUT/resources.ap_" > "$OUT/resources.txt"
awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
     /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ { match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/)
       split(substr($0, RSTART + 4, RLENGTH - 4), kv, / *= */); print type, kv[1], tolower(kv[2]) }' "$R_JAVA" |
while read -r type name id; do
  grep -qF " $APP_PKG:$type/$name:" "$OUT/resources.txt" || continue   # no resource: nothing uses it
  grep -qF "spec resource $id $APP_PKG:$type/$name:" "$OUT/resources.txt" || {
    echo "aapt.sh: R.java says $type/$name = $id, but aapt assigned:" >&2
    grep -F " $APP_PKG:$type/$name:" "$OUT/resources.txt" | grep spec >&2 || echo "  (no such resource)" >&2
    exit 1; }
done
echo "aapt.sh: $i AARs, $(echo "$extra" | tr ':' '\n' | wc -l) library R classes, $(du -k "$OUT/resources.ap_" | cut -f1) KiB resources.ap_"
