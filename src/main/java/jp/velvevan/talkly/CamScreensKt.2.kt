package jp.velvevan.talkly

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 对讲房间主界面:顶部状态栏、提示横幅、Tally 指示灯、16:9 PGM 画面、
 * 说话状态行和大号 PTT 按钮。
 */
@Composable
fun RoomScreen(state: CamState) {
    // Settings visibility lives in a remember slot, so it survives recomposition but not removal
    // of RoomScreen.
    val settings = remember { mutableStateOf(false) }
    // Tally is computed once per composition and feeds the name text, the mode text and the
    // indicator panel, so all three always agree.
    val tally = Tally.of(state)

    Column(
        Modifier
            .fillMaxSize()
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 顶部:连接状态点 + 呼号 · 显示名(单行省略号) + 麦克风模式 + 设置按钮
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(10.dp).background(if (state.connected) CamTheme.live else CamTheme.destructive, CircleShape))
            Text(
                state.identity.uppercase(), color = CamTheme.foreground, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
            )
            // With weight(1f) the name takes the space left after the dot, call sign, mode text
            // and button; a long name is cut with an ellipsis instead of pushing the button off
            // the row.
            Text("· ${state.displayName}", color = if (tally == Tally.ON_AIR) Color.White else CamTheme.mutedForeground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(
                if (state.mic == MicState.PTT) "PTT" else "常开", color = if (tally == Tally.ON_AIR) Color.White else CamTheme.mutedForeground,
                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp,
            )
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, CamTheme.border, RoundedCornerShape(8.dp))
                    .clickable(onClickLabel = "设置") {
                        settings.value = true
                        // Opening settings also sends ptt(false), so a held talk button cannot
                        // keep transmitting while the sheet covers it; a null current service
                        // skips the call.
                        IntercomService.current?.ptt(false)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_settings), contentDescription = "设置", tint = CamTheme.foreground, modifier = Modifier.size(20.dp))
            }
        }

        // 未连接时显示连接状态,空白时显示默认提示
        if (!state.connected) Banner(state.status.ifBlank { "正在连接" })
        state.error?.let { Banner(it) }
        if (state.interrupted) Banner("对讲被来电或其他应用打断，结束后自动恢复")
        // Only this banner takes a click action, and it opens the same settings sheet as the gear
        // button.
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
                    // The video box is announced as PGM regardless of which of the three contents
                    // it shows.
                    contentDescription = "PGM"
                },
            contentAlignment = Alignment.Center,
        ) {
            val pgm = state.pgm
            // pgmWanted is checked before pgm, so a stream that is still present shows the closed
            // message once the user turns PGM off, and the waiting text appears only when PGM is
            // wanted but no stream has arrived.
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

        SpeakerLine(state.speakers)

        // 大号 PTT 按钮,占满剩余垂直空间,最小 120dp
        MicButton(state, Modifier.fillMaxWidth().weight(1f).heightIn(min = 120.dp))
    }

    // The sheet is composed after the Column, so it draws above the whole room screen; its dismiss
    // callback is the only place here that clears the flag.
    if (settings.value) SettingsSheet(state) { settings.value = false }
}
