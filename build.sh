#!/usr/bin/env bash
# Builds the app with Maven and runs its Robolectric/Compose UI tests. No Gradle, no Android SDK.
#   ./build.sh                 build + all tests
#   ./build.sh -Dtest=StartApp the start: the join backend replacement + MainActivity under Robolectric
# (extra mvn args, e.g. -Dmaven.repo.local=/path/to/repo, are passed on)
set -euo pipefail
cd "$(dirname "$0")"

# aapt (Android 10) + the API-29 framework-res.apk, from Debian
if ! command -v aapt > /dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  apt-get install -y -q aapt android-framework-res
fi

# AAR-only androidx modules -> classes.jar twins in the local repository (no-op once done)
build-support/fetch-aars.sh "$@"

# aapt (generate-sources) -> kotlinc + compose/serialization plugins -> javac (R classes) -> surefire
mvn -B "$@" test
