/*
 * Draws the camera-position screens of a team intercom in Jetpack Compose, plus the small private
 * widgets they share. JoinScreen walks through two steps: a pasted invite link is parsed and its
 * room info fetched, then a name and a free slot are chosen and handed to the caller as a Session.
 * RoomScreen only reads a CamState and draws from it; every user action, from the mic button and
 * the settings sheet alike, goes through the nullable IntercomService.current, so with no service
 * attached those taps do nothing. The join step keeps its progress in remembered state and reads
 * the saved name and session from the "talkly" preferences.
 */
package jp.velvevan.talkly

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.coroutines.launch

// --- Common chrome -----------------------------------------------------------------------

private fun Modifier.panel(fill: Color, stroke: Color, radius: Dp, width: Dp = 2.dp): Modifier {
    // The clip comes first so the fill and anything drawn later stay inside the rounded shape, and
    // the border is drawn over the fill in that same shape. Padding that callers chain after panel
    // therefore sits inside the border.
    val s = RoundedCornerShape(radius)
    return clip(s).background(fill, s).border(width, stroke, s)
}

/**
 * Small muted caption placed above each group of inputs or options.
 */
@Composable
private fun SectionLabel(text: String) = Text(
    text,
    color = CamTheme.mutedForeground,
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium,
)

/**
 * Full-width warning strip in the destructive colour. It becomes tappable only when onClick is
 * given. Because clickable comes after panel, the ripple is clipped to the rounded shape, and
 * because padding comes after clickable, the whole padded strip takes the tap.
 */
@Composable
private fun Banner(text: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .panel(CamTheme.destructive.copy(alpha = 0.1f), CamTheme.destructive, 8.dp, width = 1.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = CamTheme.destructive,
        fontSize = 12.sp,
    )
}

/**
 * Meter of `bars` bars, of which the first ceil(level × bars) are lit after the level is clamped
 * to 0..1. With level 0.3 and 12 bars, ceil(3.6) = 4 bars light; level 0 lights none, and any
 * positive level lights at least one. The bar count must be positive, because the width is divided
 * by it.
 */
@Composable
private fun LevelBars(level: Float, bars: Int, height: Dp, modifier: Modifier = Modifier) {
    val active = ceil(level.coerceIn(0f, 1f) * bars).toInt()
    Canvas(modifier.height(height)) {
        val gap = 2.dp.toPx()
        // The width is shared out after the bars − 1 gaps are taken off. At 110dp wide with 12
        // bars and 2dp gaps, (110 − 22) / 12 ≈ 7.33dp per bar.
        val barW = (size.width - gap * (bars - 1)) / bars
        for (i in 0 until bars) {
            // Bars get shorter towards both edges, centred vertically.
            val frac = 1f - 0.55f * (abs(i - (bars - 1) / 2f) / (bars / 2f))
            // With 12 bars the centre is index 5.5 and the half-width is 6. The edge bar i = 0 is
            // 5.5/6 away, so frac ≈ 1 − 0.55 × 0.917 ≈ 0.50 of the full height, while bars 5 and 6
            // are 0.5/6 away and reach ≈ 0.95.
            val h = size.height * frac
            // Unlit bars are muted. Lit bars are green below index bars*3/4, which uses integer
            // division (9 for 12 bars, 15 for 20), and yellow above it, so only the top quarter of
            // the meter turns yellow.
            val color = when {
                i >= active -> CamTheme.muted
                i < bars * 3 / 4 -> CamTheme.vuGreen
                else -> CamTheme.vuYellow
            }
            // Each bar starts one bar-plus-gap further right. Its top is offset by half the
            // leftover height, which keeps shorter bars vertically centred.
            drawRoundRect(
                color = color,
                topLeft = Offset(i * (barW + gap), (size.height - h) / 2),
                size = Size(barW, h),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
}

// Lays the slots out four per row.
@Composable
private fun SlotGrid(slots: List<Slot>, content: @Composable (Slot, Modifier) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // chunked(4) yields rows of at most four slots, so 10 slots become rows of 4, 4 and 2. An
        // empty list draws nothing.
        slots.chunked(4).forEach { rowSlots ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each tile gets a weight(1f) modifier from the row scope. The content lambda must
                // apply it, or the tiles will not share the row width equally.
                rowSlots.forEach { slot -> content(slot, Modifier.weight(1f)) }
                // Keep the weights stable for short final rows.
                repeat(4 - rowSlots.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Slot tile: upper-case label plus an optional one-line subtitle. Tiles that are neither
// enabled nor selected are dimmed; taps are only accepted while enabled.
@Composable
internal fun SlotButton(slot: Slot, selected: Boolean, subtitle: String?, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The alpha is applied before panel and clickable, so the fill, the border and the text all
    // fade together. A selected tile stays fully opaque even when disabled, which keeps the
    // current choice readable. The minimum height of 56dp keeps tiles with and without a subtitle
    // the same height.
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .alpha(if (enabled || selected) 1f else 0.35f)
            .panel(
                fill = if (selected) CamTheme.camera.copy(alpha = 0.14f) else CamTheme.muted,
                stroke = if (selected) CamTheme.camera else CamTheme.border,
                radius = 8.dp,
            ).clickable(enabled = enabled, onClick = onClick).padding(4.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is upper-cased and limited to one monospace line, so long labels are cut off.
        Text(
            slot.label.uppercase(), color = CamTheme.foreground, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, letterSpacing = 1.sp, maxLines = 1,
        )
        // The subtitle takes the accent colour only while the tile is selected; for occupied slots
        // it carries the occupant's name.
        if (subtitle != null) Text(
            subtitle, color = if (selected) CamTheme.camera else CamTheme.mutedForeground,
            fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

@Composable
private fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Full-width 46dp button. Its disabled colours are the muted theme colours, so the blocked
    // state looks the same everywhere it is used.
    Button(
        onClick = onClick, enabled = enabled, shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth().height(46.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CamTheme.camera, contentColor = Color.Black,
            disabledContainerColor = CamTheme.muted, disabledContentColor = CamTheme.mutedForeground,
        ),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

// Text input with a placeholder; multi-line fields grow up to three lines.
@Composable
private fun Field(value: String, placeholder: String, onChange: (String) -> Unit, monospace: Boolean = false, singleLine: Boolean = true) {
    // A monospace field switches the font family and shrinks the text from 15sp to 14sp. maxLines
    // depends on singleLine, so a field set to single line can never show more than one line. The
    // placeholder is always clipped to one ellipsized line.
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = singleLine,
        maxLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        textStyle = LocalTextStyle.current.copy(
            fontSize = if (monospace) 14.sp else 15.sp,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
        ),
        placeholder = { Text(placeholder, color = CamTheme.mutedForeground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CamTheme.foreground, unfocusedTextColor = CamTheme.foreground,
            focusedContainerColor = CamTheme.card, unfocusedContainerColor = CamTheme.card,
            focusedBorderColor = CamTheme.camera, unfocusedBorderColor = CamTheme.border,
            cursorColor = CamTheme.camera,
        ),
    )
}

/* ─── 房间 ─── */

// Shows the loudest active (unmuted, speaking) speaker, plus a count of the others talking.
@Composable
private fun SpeakerLine(speakers: List<Speaker>) {
  // Keeps only speakers who are speaking and unmuted, loudest first. sortedByDescending is stable,
  // so speakers with equal levels stay in their input order, and the first one of them becomes the
  // top speaker.
  val talking = speakers.filter { it.speaking && !it.muted }.sortedByDescending { it.level }
  val top = talking.firstOrNull()
  // The whole row switches to the live colours as soon as anyone is talking, and falls back to the
  // card colours otherwise.
  val rowMod = Modifier.fillMaxWidth().heightIn(min = 48.dp).panel(
    if (top != null) CamTheme.live.copy(alpha = 0.10f) else CamTheme.card,
    if (top != null) CamTheme.live else CamTheme.border,
    12.dp,
  ).padding(horizontal = 12.dp, vertical = 10.dp)
  Row(
    modifier = rowMod,
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // With nobody talking, the text separates two cases: an empty speaker list shows the
    // waiting-for-director message, while a non-empty list where nobody speaks shows the
    // nobody-speaking message.
    if (top == null) {
      Text(
        if (speakers.isEmpty()) "等待导播加入" else "无人发声",
        color = CamTheme.mutedForeground,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.weight(1f),
      )
    } else {
      // Role badge text comes from roleLabel, so an unknown role string is shown as it is.
      Text(
        roleLabel(top.role),
        modifier = Modifier.background(CamTheme.live, RoundedCornerShape(4.dp))
          .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.Black,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
      )
      Text(
        top.name,
        color = CamTheme.foreground,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      // A fixed 110dp meter of 12 bars shows only the top speaker's level.
      LevelBars(top.level, 12, 22.dp, Modifier.width(110.dp))
      // The badge counts the other talkers, so three people talking shows "+2". It is hidden when
      // only one person talks.
      if (talking.size > 1) {
        Text(
          "+${talking.size - 1}",
          modifier = Modifier.background(CamTheme.live.copy(alpha = 0.25f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
          color = CamTheme.live,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}

/**
 * Maps the known role keys to Chinese badge text. Any other value, including an empty string, is
 * returned unchanged.
 */
private fun roleLabel(role: String): String = when (role) {
  "host" -> "主持"
  "camera" -> "机位"
  "director" -> "导播"
  "commentator" -> "解说"
  else -> role
}

// Push-to-talk / mute toggle panel: shows level bars while transmitting, otherwise a mic icon.
@Composable private fun MicButton(state: CamState, modifier: Modifier) {
    val ptt = state.mic == MicState.PTT
    // The order of the branches sets precedence. A lost connection outranks an interruption, and
    // both outrank transmitting, so the label reads muted even if the transmitting flag is still
    // set.
    val label = when {
        !state.connected -> "重连中 · 麦克风已静音"
        state.interrupted -> "对讲已打断 · 麦克风已静音"
        state.transmitting && ptt -> "正在说话"
        state.transmitting -> "麦克风已开"
        ptt -> "按住说话"
        else -> "已静音 · 点击开麦"
    }
    // The button reacts to presses only while the connection is up and the intercom is not
    // interrupted.
    val active = state.connected && !state.interrupted
    val accent = if (ptt) CamTheme.camera else CamTheme.live
    // The stroke colour also tints the icon and the label. It is muted when inactive, the mode
    // accent while transmitting, foreground in idle PTT mode, and the destructive colour when
    // always-on mode is muted.
    val stroke = if (!active) CamTheme.mutedForeground
    else if (state.transmitting) accent else if (ptt) CamTheme.foreground else CamTheme.destructive
    Column(
        modifier
            .panel(
                if (state.transmitting) accent.copy(alpha = if (ptt) .22f else .14f) else CamTheme.card,
                if (!state.transmitting) CamTheme.border else accent,
                24.dp
            )
            .pointerInput(state.mic, active) {
                // The gesture block restarts only when the mic mode or `active` changes, so the
                // `state` captured here can be stale. For that reason the toggle branch below
                // reads IntercomService.state.value for the current transmitting flag.
                detectTapGestures(
                    onPress = {
                        if (!active) return@detectTapGestures
                        if (state.mic == MicState.PTT) {
                            // The finally block makes ptt(false) run whether the press ends in a
                            // release or is cancelled, so a lost gesture cannot leave the mic
                            // transmitting.
                            IntercomService.current?.ptt(true); try { awaitRelease() } finally { IntercomService.current?.ptt(false) }
                        } else if (IntercomService.state.value.transmitting) {
                            // In always-on mode a press toggles the mic. Waiting for the release
                            // with tryAwaitRelease means one press, however long, toggles only
                            // once.
                            IntercomService.current?.ptt(false); tryAwaitRelease()
                        } else {
                            // Not transmitting yet, so this press turns the mic on.
                            IntercomService.current?.ptt(true); tryAwaitRelease()
                        }
                    }
                )
            },
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While transmitting, a 20-bar meter of the local level replaces the icon.
        if (state.transmitting) {
            LevelBars(
                state.localLevel, 20, 56.dp, Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
            )
        } else {
            // The open-mic icon appears only in idle, active PTT mode; every other
            // non-transmitting case shows the crossed-out mic.
            Icon(
                painterResource(if (ptt && active) R.drawable.ic_mic else R.drawable.ic_mic_off),
                null,
                Modifier.size(52.dp),
                tint = stroke
            )
        }
        // The label is larger and letter-spaced when active. The smaller size leaves room for the
        // longer disconnected and interrupted texts.
        Text(
            label,
            color = stroke,
            fontSize = if (active) 24.sp else 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = if (active) 2.sp else 0.sp
        )
        // The long-press hint appears only when a press would actually start talking.
        if (ptt && active && !state.transmitting) Text(
            "长按整块按钮 · 松开停止",
            color = CamTheme.mutedForeground,
            fontSize = 12.sp
        )
    }
}

/**
 * Selectable card. When selected it is filled at 14% of the accent colour with an accent border;
 * otherwise it is transparent with the plain border. Taps are passed on even when it is already
 * selected, so the caller decides whether such a tap does anything.
 */
@Composable private fun OptionRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    accent: Color = CamTheme.camera,
    onClick: () -> Unit
) =
    Column(
        modifier
            .panel(
                if (selected) accent.copy(.14f) else Color.Transparent,
                if (selected) accent else CamTheme.border,
                10.dp,
                1.dp
            )
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Title on the first line, with an optional smaller subtitle below it.
        Text(title, color = CamTheme.foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (subtitle != null) Text(subtitle, color = CamTheme.mutedForeground, fontSize = 11.sp)
    }

// A full-width row with one action, its text in the given colour.
@Composable private fun ActionRow(text: String, color: Color, onClick: () -> Unit) =
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .panel(Color.Transparent, CamTheme.border, 10.dp, 1.dp)
            .clickable(onClick = onClick)
            .padding(12.dp),
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )

/**
 * 进房页：粘贴邀请链接 → 预览「房间 + 机位列表(占用/可选)」→ 填名字、选机位 → 进房；
 * 有保存的会话时可直接「继续上次对讲」。进房通过回调 join(Session) 交给调用方。
 */
@Composable
fun JoinScreen(notice: String?, join: (Session) -> Unit) {
    // These handles let both primary buttons close the soft keyboard and drop focus before they
    // act.
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The "talkly" preferences hold the saved "name" and the "session" read below; this screen
    // writes only "name".
    val prefs = remember { context.getSharedPreferences("talkly", Context.MODE_PRIVATE) }
    var link by remember { mutableStateOf("") }
    // The name field is prefilled with the last saved name, and a missing key gives an empty
    // field.
    var displayName by remember { mutableStateOf(prefs.getString("name", "") ?: "") }
    // invite and roomInfo are set together only after a successful fetch. roomInfo being null is
    // what keeps the screen on step one.
    var invite by remember { mutableStateOf<Invite?>(null) }
    var roomInfo by remember { mutableStateOf<RoomInfo?>(null) }
    // An empty string means no slot is chosen, and it keeps the join button disabled.
    var slot by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    /** 上次保存的会话，读取或解析失败时为 null */
    val last = remember(notice) {
        // checkNotNull throws when no session is stored, and runCatching turns that, or any
        // decoding error, into null. The value is keyed on notice, so a new notice makes the
        // screen read the stored session again.
        runCatching {
            wireJson.decodeFromString(
                Session.serializer(),
                checkNotNull(prefs.getString("session", null)) { "无会话" },
            )
        }.getOrNull()
    }

    // imePadding comes before verticalScroll, so the scrollable area shrinks above the keyboard
    // and the focused field can be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题
        Column(
            modifier = Modifier.padding(top = 32.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Talkly",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = CamTheme.camera,
            )
            Text("团队对讲 · 机位", fontSize = 13.sp, color = CamTheme.mutedForeground)
        }

        // An outside notice, when there is one, is shown above both steps.
        notice?.let {
            Banner(it)
        }

        val info = roomInfo
        // The step shown depends only on whether room info has been loaded.
        if (info == null) {
            // 第一步：邀请链接，上次会话快捷入口在前
            if (last != null) {
                // Resuming passes the stored session straight to join, without fetching the room
                // or checking the slot again.
                OutlinedButton(
                    onClick = { join(last) },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(10.dp),
                ) { Text("继续上次对讲 · ${last.slot.uppercase()}", color = CamTheme.foreground) }
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionLabel("粘贴导播发来的机位邀请链接")
                // The positional arguments make this a monospace, multi-line field of up to three
                // lines. Every edit clears the last error.
                Field(
                    link,
                    "https://invite.example/r/.../join?t=...",
                    { link = it; error = null },
                    true,
                    false,
                )
                error?.let {
                    Text(it, fontSize = 12.sp, color = CamTheme.destructive)
                }
                // Disabled while busy or while the link is blank, so a second fetch cannot start
                // until the first one has finished.
                PrimaryButton(
                    if (busy) "正在读取房间…" else "下一步",
                    enabled = !busy && link.isNotBlank(),
                    onClick = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                        busy = true
                        error = null
                        scope.launch {
                            // If parsing fails, the error is shown and busy is reset before the
                            // early return, so the button does not stay locked.
                            val inv = runCatching { Invite.parse(link) }.getOrElse {
                                error = "邀请链接解析失败：${it.message}"
                                busy = false
                                return@launch
                            }
                            // On failure, invite and roomInfo stay as they were and the screen
                            // remains on step one with the server message shown.
                            when (val r = fetchRoomInfo(inv.origin, inv.slug, inv.token)) {
                                is RestResult.Ok -> {
                                    invite = inv
                                    roomInfo = r.value
                                    // 上次所选机位仍可选则保留，否则清空
                                    slot = slot.takeIf { prev -> r.value.slots.any { it.identity == prev && !it.occupied } }
                                        ?: ""
                                    error = null
                                }
                                is RestResult.Fail -> error = r.message
                            }
                            // Runs after both result branches and re-enables the button.
                            busy = false
                        }
                    },
                )
            }
        } else {
            // 第二步：填名字并选择机位(占用的不可点)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Header naming the room the invite resolved to.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("房间", fontSize = 11.sp, color = CamTheme.mutedForeground)
                    Text(info.roomName, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = CamTheme.foreground)
                }
                // Resets all step-two state and goes back to step one. The link text is kept, so
                // it can be edited and fetched again.
                TextButton(onClick = { roomInfo = null; invite = null; slot = "" }) {
                    Text("更换房间")
                }
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 名字，最多 24 个字符
                SectionLabel("你的名字")
                // take(24) cuts typed or pasted text at 24 characters, so the name can never grow
                // longer.
                Field(
                    value = displayName,
                    onChange = { displayName = it.take(24) },
                    placeholder = "如：张三",
                )
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionLabel("选择机位")
                // Occupied slots are disabled and show the occupant's name, or "占用" when no name
                // is known, as their subtitle.
                SlotGrid(slots = info.slots) { item, mod ->
                    SlotButton(
                        slot = item,
                        selected = slot == item.identity,
                        subtitle = if (item.occupied) item.occupantName ?: "占用" else null,
                        enabled = !item.occupied,
                        modifier = mod,
                        onClick = { slot = item.identity },
                    )
                }
            }

            // Needs a non-blank name and a chosen slot. The name is trimmed both when saved and
            // when put in the Session. If invite is null, the tap returns before anything is
            // saved.
            PrimaryButton(
                "进入房间",
                enabled = displayName.isNotBlank() && slot.isNotBlank(),
                onClick = {
                    keyboard?.hide()
                    focusManager.clearFocus()
                    val inv = invite ?: return@PrimaryButton
                    prefs.edit().putString("name", displayName.trim()).apply()
                    join(
                        Session(
                            origin = inv.origin,
                            slug = inv.slug,
                            token = inv.token,
                            name = displayName.trim(),
                            slot = slot,
                        )
                    )
                },
            )
        }

        // 权限/电池提示
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Explains the permissions and background behaviour; this text asks for nothing.
            Text(
                "需要麦克风和通知权限。对讲期间显示常驻通知；锁屏后音频继续，PGM 画面暂停。",
                fontSize = 12.sp,
                color = CamTheme.mutedForeground,
            )
            Text(
                "打开 App 权限与电池设置",
                fontSize = 12.sp,
                color = CamTheme.foreground,
                modifier = Modifier
                    .clickable {
                        // Opens the system app-details page for this package through a "package:"
                        // URI.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}"),
                            )
                        )
                    }
                    .padding(vertical = 8.dp),
            )
        }

        // Bottom space so the last link is not flush with the screen edge when scrolled to the
        // end.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * 对讲房间主界面:顶部状态栏、提示横幅、Tally 指示灯、16:9 PGM 画面、
 * 说话状态行和大号 PTT 按钮。
 */
@Composable
fun RoomScreen(state: CamState) {
    // Whether the settings sheet is open. This is local UI state and is never stored in CamState.
    val settings = remember { mutableStateOf(false) }
    // The tally derived from the state drives the colours and label of the indicator panel and the
    // header text colour.
    val tally = Tally.of(state)

    Column(
        Modifier
            .fillMaxSize()
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 顶部:连接状态点 + 呼号 · 显示名(单行省略号) + 麦克风模式 + 设置按钮
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Green dot while connected, destructive colour while not.
            Box(Modifier.size(10.dp).background(if (state.connected) CamTheme.live else CamTheme.destructive, CircleShape))
            Text(
                state.identity.uppercase(), color = CamTheme.foreground, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
            )
            // The name takes the remaining width and is ellipsized, so the mode tag and the
            // settings button stay visible.
            Text("· ${state.displayName}", color = if (tally == Tally.ON_AIR) Color.White else CamTheme.mutedForeground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(
                if (state.mic == MicState.PTT) "PTT" else "常开", color = if (tally == Tally.ON_AIR) Color.White else CamTheme.mutedForeground,
                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp,
            )
            // Opening settings also sends ptt(false) to the service, the same call the mic button
            // uses to stop talking.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, CamTheme.border, RoundedCornerShape(8.dp))
                    .clickable(onClickLabel = "设置") {
                        settings.value = true
                        IntercomService.current?.ptt(false)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_settings), contentDescription = "设置", tint = CamTheme.foreground, modifier = Modifier.size(20.dp))
            }
        }

        // 未连接时显示连接状态,空白时显示默认提示
        if (!state.connected) Banner(state.status.ifBlank { "正在连接" })
        // Service errors appear as their own banner, separate from the connection-status banner.
        state.error?.let { Banner(it) }
        if (state.interrupted) Banner("对讲被来电或其他应用打断，结束后自动恢复")
        // The only tappable banner; it opens the settings sheet, where the audio output can be
        // chosen again or audio reconnected.
        if (state.routeFailed) Banner("系统没有切到所选音频输出，点此打开设置重新连接音频") { settings.value = true }

        // Tally 指示灯
        Column(
            Modifier
                .fillMaxWidth()
                .panel(tally.fill, tally.stroke, 16.dp)
                .padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Large tally word on one line, in the tally's own colours.
            Text(tally.label, color = tally.text, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 8.sp, maxLines = 1)
            Text("TALLY", color = tally.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 5.sp)
        }

        // 摄像机画面(16:9)
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .panel(Color.Black, CamTheme.border, 16.dp)
                .semantics {
                    contentDescription = "PGM"
                },
            contentAlignment = Alignment.Center,
        ) {
            // pgm is copied into a local value so the null check smart-casts it. If PGM is
            // switched off, that takes priority; otherwise the video shows when a track exists and
            // a waiting placeholder when it does not.
            val pgm = state.pgm
            if (!state.pgmWanted) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(painterResource(R.drawable.ic_visibility_off), contentDescription = null, tint = Color.White.copy(alpha = 0.3f), modifier = Modifier.size(20.dp))
                    Text("PGM 已关闭", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                    Text("设置中可重新打开", color = Color.White.copy(alpha = 0.3f), fontSize = 10.sp)
                }
            } else if (pgm != null) {
                PgmVideo(pgm)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("PGM", color = Color.White.copy(alpha = 0.4f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, letterSpacing = 6.sp)
                    Text("等待导播开启…", color = Color.White.copy(alpha = 0.3f), fontSize = 10.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                }
            }
        }

        // Same speaker list the service reports; SpeakerLine does its own filtering.
        SpeakerLine(state.speakers)

        // 大号 PTT 按钮,占满剩余垂直空间,最小 120dp
        MicButton(state, Modifier.fillMaxWidth().weight(1f).heightIn(min = 120.dp))
    }

    // The sheet is composed only while open; its dismiss callback is the only path that closes it.
    if (settings.value) SettingsSheet(state) { settings.value = false }
}

@Composable
private fun SettingsSheet(state: CamState, onDismiss: () -> Unit) {
    // The flag is held as a MutableState so the same object can be handed to LeavingResetAction,
    // while `leaving` reads and writes it as a plain variable. The service is looked up again on
    // each recomposition, and every action below is skipped when it is null.
    val leavingState = remember { mutableStateOf(false) }
    var leaving by leavingState
    val service = IntercomService.current
    // skipPartiallyExpanded opens the sheet fully in one step, with no half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CamTheme.card,
        contentColor = CamTheme.foreground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // header
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("设置", color = CamTheme.mutedForeground, fontSize = 11.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
                Text(state.identity.uppercase(), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace)
                Text(state.roomName, color = CamTheme.mutedForeground, fontSize = 12.sp)
            }

            // mic mode
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionLabel("麦克风模式")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.height(IntrinsicSize.Min)) {
                    // The PTT option; the row sets the height from its tallest option, so both
                    // cards match.
                    OptionRow("按住说话", "默认静音，按住才发声", state.mic == MicState.PTT,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) { service?.setMicMode(MicState.PTT) }
                    // Any mic state other than PTT marks this option as selected, so states beyond
                    // PTT and ON still show as the always-on choice.
                    OptionRow("常开", "麦克风一直开，可静音", state.mic != MicState.PTT,
                        accent = CamTheme.live,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) { service?.setMicMode(MicState.ON) }
                }
            }

            // audio output
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionLabel("音频输出")
                // One option per reported device; the device equal to selectedDevice is marked.
                state.devices.forEach { d ->
                    OptionRow(AudioRoute.label(d), null, state.selectedDevice == d, Modifier.fillMaxWidth()) { service?.selectRoute(d) }
                }
                // A placeholder until the device list arrives; it is shown only for an empty list.
                if (state.devices.isEmpty()) {
                    Text("正在连接音频设备", color = CamTheme.mutedForeground, fontSize = 12.sp)
                }
            }

            // slot switch
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionLabel("切换机位")
                SlotGrid(state.slots) { slot, modifier ->
                    val mine = slot.identity == state.identity
                    // A slot counts as taken while it is occupied, so a tap on it, or on the
                    // current slot, does nothing and leaves the sheet open.
                    val taken = slot.occupied
                    // Only a free slot that is not the current one triggers changeSlot, and the
                    // sheet closes right after the request.
                    OptionRow(slot.label, null, mine, modifier) {
                        if (!taken && !mine) {
                            service?.changeSlot(slot)
                            onDismiss()
                        }
                    }
                }
                // Warns that a slot change reconnects the session and that occupied slots cannot
                // be picked.
                Text("切换会断开当前连接，重新以新机位身份进房；占用中的机位不能选", color = CamTheme.mutedForeground, fontSize = 11.sp)
            }

            // PGM
            Row(
                Modifier
                    .fillMaxWidth()
                    .panel(
                        fill = Color.Transparent,
                        stroke = CamTheme.border,
                        radius = 10.dp,
                        width = 1.dp,
                    )
                    .clickable(onClick = {
                        service?.switchPgm(!state.pgmWanted)
                    })
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(if (state.pgmWanted) "PGM 正在接收" else "PGM 已关闭", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("关闭可省流量与电量", color = CamTheme.mutedForeground, fontSize = 11.sp)
                }
                // The row tap and the switch both call switchPgm. checked follows state.pgmWanted,
                // so the switch moves only after the service reports the new value.
                Switch(
                    checked = state.pgmWanted,
                    onCheckedChange = { v ->
                        service?.switchPgm(v)
                    },
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = CamTheme.live,
                        uncheckedTrackColor = CamTheme.muted,
                        checkedThumbColor = Color.White,
                    ),
                )
            }

            // actions
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The sheet is closed first, then a rejoin of the current room is requested.
                ActionRow("重新连接音频", CamTheme.foreground) {
                    onDismiss()
                    service?.rejoinCurrentRoom()
                }
                // Leaving is not done here; the tap only opens the confirmation dialog below.
                ActionRow("离开房间", CamTheme.destructive) { leaving = true }
            }
            Text("Talkly 1.1.0", color = CamTheme.mutedForeground, fontSize = 11.sp)
        }
    }

    // The dialog sits outside the sheet's content. Confirming calls leave, clears the flag and
    // closes the sheet. Both cancel and an outside dismiss use LeavingResetAction built on the
    // same state.
    if (leaving) {
        AlertDialog(
            onDismissRequest = LeavingResetAction(leavingState),
            confirmButton = {
                TextButton(onClick = { service?.leave(); leaving = false; onDismiss() }) { Text("离开") }
            },
            dismissButton = { TextButton(onClick = LeavingResetAction(leavingState)) { Text("取消") } },
            title = { Text("确定要离开车厅吗？") },
            text = { Text("将断开当前连接并返回登录页。") },
        )
    }
}
