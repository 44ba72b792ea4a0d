package jp.velvevan.talkly

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 进房页：粘贴邀请链接 → 预览「房间 + 机位列表(占用/可选)」→ 填名字、选机位 → 进房；
 * 有保存的会话时可直接「继续上次对讲」。进房通过回调 join(Session) 交给调用方。
 */
@Composable
fun JoinScreen(notice: String?, join: (Session) -> Unit) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The "name" and "session" keys are shared with other screens through this preferences file;
    // the saved name seeds displayName only on first composition.
    val prefs = remember { context.getSharedPreferences("talkly", Context.MODE_PRIVATE) }
    var link by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf(prefs.getString("name", "") ?: "") }
    var invite by remember { mutableStateOf<Invite?>(null) }
    var roomInfo by remember { mutableStateOf<RoomInfo?>(null) }
    var slot by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    /** 上次保存的会话，读取或解析失败时为 null */
    val last = remember(notice) {
        // Any failure, whether no stored session (checkNotNull throws), malformed JSON or a schema
        // mismatch, yields null, so the resume button simply does not appear.
        runCatching {
            wireJson.decodeFromString(
                Session.serializer(),
                checkNotNull(prefs.getString("session", null)) { "无会话" },
            )
        }.getOrNull()
    }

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

        notice?.let {
            Banner(it)
        }

        val info = roomInfo
        if (info == null) {
            // 第一步：邀请链接，上次会话快捷入口在前
            if (last != null) {
                // Resume skips both steps and joins with the stored session as is, including its
                // slot, without rechecking whether that slot is free.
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
                // Editing the link clears any earlier error so a stale message does not sit beside
                // new input.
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
                PrimaryButton(
                    if (busy) "正在读取房间…" else "下一步",
                    enabled = !busy && link.isNotBlank(),
                    onClick = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                        busy = true
                        error = null
                        scope.launch {
                            // A parse failure must clear busy itself before returning, because the
                            // return skips the busy = false at the end of the coroutine and the
                            // button would stay disabled.
                            val inv = runCatching { Invite.parse(link) }.getOrElse {
                                error = "邀请链接解析失败：${it.message}"
                                busy = false
                                return@launch
                            }
                            when (val r = fetchRoomInfo(inv.origin, inv.slug, inv.token)) {
                                is RestResult.Ok -> {
                                    // invite and roomInfo are set together; step two reads invite
                                    // when joining and returns without joining if it is null, so
                                    // they must not drift apart.
                                    invite = inv
                                    roomInfo = r.value
                                    // 上次所选机位仍可选则保留，否则清空
                                    slot = slot.takeIf { prev -> r.value.slots.any { it.identity == prev && !it.occupied } }
                                        ?: ""
                                    error = null
                                }
                                is RestResult.Fail -> error = r.message
                            }
                            // This runs after both the Ok and Fail branches, so the button is
                            // enabled again whatever the server answered.
                            busy = false
                        }
                    },
                )
            }
        } else {
            // 第二步：填名字并选择机位(占用的不可点)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("房间", fontSize = 11.sp, color = CamTheme.mutedForeground)
                    Text(info.roomName, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = CamTheme.foreground)
                }
                // Changing room clears invite, roomInfo and slot at once so a slot from the old
                // room cannot be sent with a new invite.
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
                SlotGrid(slots = info.slots) { item, mod ->
                    SlotButton(
                        slot = item,
                        selected = slot == item.identity,
                        occupantName = if (item.occupied) item.occupantName ?: "占用" else null,
                        enabled = !item.occupied,
                        modifier = mod,
                        onClick = { slot = item.identity },
                    )
                }
            }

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
                            displayName = displayName.trim(),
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
                        // Opens the system details page for this package, where microphone,
                        // notification and battery options can be changed.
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

        Spacer(Modifier.height(16.dp))
    }
}
