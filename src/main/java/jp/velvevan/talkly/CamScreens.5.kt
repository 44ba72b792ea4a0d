package jp.velvevan.talkly

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Push-to-talk / mute toggle panel: shows level bars while transmitting, otherwise a mic icon.
@Composable private fun MicButton(state: CamState, modifier: Modifier) {
    val ptt = state.mic == MicState.PTT
    // Order sets priority: a lost connection hides an interruption, and both hide any transmit or
    // mode text.
    val s = when {
        !state.connected -> "重连中 · 麦克风已静音"
        state.interrupted -> "对讲已打断 · 麦克风已静音"
        state.transmitting && ptt -> "正在说话"
        state.transmitting -> "麦克风已开"
        ptt -> "按住说话"
        else -> "已静音 · 点击开麦"
    }
    val active = state.connected && !state.interrupted
    val accent = if (ptt) CamTheme.camera else CamTheme.live
    // When inactive, the colour is always muted. Otherwise an idle toggle mic shows the
    // destructive colour to signal that it is muted.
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
                // The detector restarts only when the mic mode or active changes. Those are the
                // values that pick the branch and the early return.
                detectTapGestures(
                    onPress = {
                        if (!active) return@detectTapGestures
                        if (state.mic == MicState.PTT) {
                            // The finally block makes stopSpeak run whether the press ends in a
                            // release or is cancelled, so a lost gesture cannot leave the mic
                            // transmitting.
                            state.cam.startSpeak(); try { awaitRelease() } finally { state.cam.stopSpeak() }
                        } else if (state.transmitting) {
                            // In toggle mode the action happens on press down. Waiting for release
                            // only ends the gesture; releasing does nothing.
                            state.cam.stopSpeak(); tryAwaitRelease()
                        } else {
                            state.cam.startSpeak(); tryAwaitRelease()
                        }
                    }
                )
            },
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (state.transmitting) {
            LevelBars(
                state.localLevel, 20, 56.dp, Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
            )
        } else {
            // The open-mic icon appears only for idle push-to-talk that can be pressed. An idle
            // toggle mic is muted, so it shows mic-off.
            Icon(
                painterResource(if (ptt && active) R.drawable.ic_mic else R.drawable.ic_mic_off),
                null,
                Modifier.size(52.dp),
                tint = stroke
            )
        }
        Text(
            s,
            color = stroke,
            fontSize = if (active) 24.sp else 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = if (active) 2.sp else 0.sp
        )
        // The hold hint appears only when a press would start push-to-talk.
        if (ptt && active && !state.transmitting) Text(
            "长按整块按钮 · 松开停止",
            color = CamTheme.mutedForeground,
            fontSize = 12.sp
        )
    }
}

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
        Text(title, color = CamTheme.foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // A null subtitle leaves a title-only row with no empty gap.
        if (subtitle != null) Text(subtitle, color = CamTheme.mutedForeground, fontSize = 11.sp)
    }
