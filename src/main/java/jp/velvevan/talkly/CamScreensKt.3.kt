package jp.velvevan.talkly

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SettingsSheet(state: CamState, onDismiss: () -> Unit) {
    // Drives the leave confirmation dialog, which is drawn outside the sheet so it stays up
    // independently of the sheet's own dismissal.
    var leaving by remember { mutableStateOf(false) }
    // May be null; every action below goes through a safe call, so taps then do nothing except the
    // local dismiss or dialog changes.
    val service = IntercomService.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CamTheme.card,
        contentColor = CamTheme.foreground,
    ) {
        // Scrolls vertically so all sections remain reachable when the sheet is taller than the
        // screen.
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
                    OptionRow("按住说话", "默认静音，按住才发声", state.mic == MicState.PTT,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) { service?.setMicMode(MicState.PTT) }
                    // Any mic state other than PTT marks this option as selected, so states beyond
                    // PTT and LIVE still show as the always-on choice.
                    OptionRow("常开", "麦克风一直开，可静音", state.mic != MicState.PTT,
                        accent = CamTheme.live,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) { service?.setMicMode(MicState.LIVE) }
                }
            }

            // audio output
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionLabel("音频输出")
                state.devices.forEach { d ->
                    OptionRow(AudioRoute.label(d), null, state.selectedDevice == d, Modifier.fillMaxWidth()) { service?.selectRoute(d) }
                }
                // An empty device list shows a connecting hint instead of an empty section.
                if (state.devices.isEmpty()) {
                    Text("正在连接音频设备", color = CamTheme.mutedForeground, fontSize = 12.sp)
                }
            }

            // slot switch
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionLabel("切换机位")
                SlotGrid(state.slots) { slot, modifier ->
                    val mine = slot == state.slot
                    // A slot counts as taken while it is occupied or still settling, so a tap on
                    // it, or on the current slot, does nothing and leaves the sheet open.
                    val taken = slot in state.occupied || slot in state.settling
                    OptionRow(slot.label, null, mine, modifier) {
                        if (!taken && !mine) {
                            // The sheet is closed only after a real slot change is requested; taps
                            // on taken or current slots keep it open so the user can pick again.
                            service?.changeSlot(slot)
                            onDismiss()
                        }
                    }
                }
                Text("切换会断开当前连接，重新以新机位身份进房；占用中的机位不能选", color = CamTheme.mutedForeground, fontSize = 11.sp)
            }

            // PGM
            Row(
                Modifier
                    .fillMaxWidth()
                    .panel(
                        fill = Color.Transparent,
                        border = CamTheme.border,
                        cornerRadius = 10.dp,
                        borderWidth = 1.dp,
                    )
                    .clickable(onClick = {
                        service?.switchPgm(!state.pgmWanted)
                    })
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // The label follows the requested PGM state, not whether a stream is actually
                    // arriving.
                    Text(if (state.pgmWanted) "PGM 正在接收" else "PGM 已关闭", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("关闭可省流量与电量", color = CamTheme.mutedForeground, fontSize = 11.sp)
                }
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
                // The sheet is dismissed before the rejoin is requested.
                ActionRow("重新连接音频", CamTheme.foreground) {
                    onDismiss()
                    service?.rejoinCurrentRoom()
                }
                ActionRow("离开房间", CamTheme.destructive) { leaving = true }
            }
            Text("Talkly 1.1.0", color = CamTheme.mutedForeground, fontSize = 11.sp)
        }
    }

    if (leaving) {
        // Confirming calls leave, clears the flag and closes the sheet; cancelling or dismissing
        // only clears the flag, so the sheet and the connection stay as they were.
        AlertDialog(
            onDismissRequest = { leaving = false },
            confirmButton = {
                TextButton(onClick = { service?.leave(); leaving = false; onDismiss() }) { Text("离开") }
            },
            dismissButton = { TextButton(onClick = { leaving = false }) { Text("取消") } },
            title = { Text("确定要离开车厅吗？") },
            text = { Text("将断开当前连接并返回登录页。") },
        )
    }
}
