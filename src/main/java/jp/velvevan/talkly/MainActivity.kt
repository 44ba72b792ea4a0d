/*
 * Runs the Android client of a camera-operator intercom. The activity requests microphone and
 * notification permissions, applies a dark Material theme, and renders from
 * `IntercomService.state`, a flow collected as Compose state. The composables read that shared
 * state and pass every user action (push-to-talk, mic mode, PGM video, audio route, slot change,
 * leaving) to `IntercomService.current`, and do nothing when no service instance exists. The join
 * screen parses an invite link, fetches the room and its slots over the network, then hands a
 * `Session` to a callback. The room screen shows on-air and preview status, the PGM video, the
 * speakers and a push-to-talk pad.
 */
package jp.velvevan.talkly

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.launch
import livekit.org.webrtc.RendererCommon

/**
 * Asks for the microphone and notification permissions and shows the room screen while
 * [IntercomService] holds a session, the join screen otherwise.
 */
class MainActivity : ComponentActivity() {
    /**
     * The result callback is empty, so a denial is not handled here. The join screen instead
     * offers a button to the app's system settings. Activity result launchers must be registered
     * before the activity starts, which is why this is a property initializer.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation after a configuration change, so the
        // request can be shown again until it is granted.
        permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS))
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = CamTheme.camera,
                    background = Color.Black,
                    surface = CamTheme.card,
                    onSurface = CamTheme.foreground,
                    error = CamTheme.destructive,
                ),
            ) {
                Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = CamTheme.foreground) {
                    // Each new `CamState` from the service recomposes this block, and `active`
                    // picks the screen. Navigation therefore follows the service's session rather
                    // than any local flag.
                    val state by IntercomService.state.collectAsState()
                    if (state.active) RoomScreen(state) else JoinScreen(state.notice, ::join)
                }
            }
        }
    }

    // Join and resume start the service with the session.
    private fun join(session: Session) {
        // The session travels as a JSON string under the "session" extra, encoded with the same
        // `wireJson` used to decode the saved session on the join screen.
        val intent = Intent(this, IntercomService::class.java)
            .putExtra("session", wireJson.encodeToString(Session.serializer(), session))
        // A service started this way must promote itself to foreground soon after it starts, or
        // the platform stops it.
        ContextCompat.startForegroundService(this, intent)
    }

    override fun onStart() {
        super.onStart()
        // The flag is set before `refresh()` so the service reads the new value. `onStop` keeps
        // the same order and clears the flag before the superclass call.
        IntercomService.foreground = true
        IntercomService.current?.refresh()
    }

    override fun onStop() {
        IntercomService.foreground = false
        IntercomService.current?.refresh()
        super.onStop()
    }
}

/**
 * Reads an invite link and a display name, fetches the room and its slots in a coroutine, lets the
 * user pick a free slot, and then passes a `Session` to `join`. A stored session can be resumed
 * with one tap.
 */
@Composable
private fun SimpleJoinScreen(notice: String?, join: (Session) -> Unit) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Only the "name" key is written here. The "session" key is only read, to offer the resume
    // button.
    val preferences = remember { context.getSharedPreferences("talkly", Context.MODE_PRIVATE) }
    var link by remember { mutableStateOf("") }
    var name by remember {
        mutableStateOf(preferences.getString("name", "").orEmpty())
    }
    var invite by remember { mutableStateOf<Invite?>(null) }
    var room by remember { mutableStateOf<RoomInfo?>(null) }
    var slot by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on `notice`, so a new notice makes the stored session be read again. `checkNotNull`
    // throws when nothing is stored, and `runCatching` turns that, or any decode failure, into
    // null, which hides the resume button.
    val saved = remember(notice) {
        runCatching {
            wireJson.decodeFromString(
                Session.serializer(),
                checkNotNull(preferences.getString("session", null)) { "无会话" },
            )
        }.getOrNull()
    }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("加入机位", fontSize = 30.sp)
        Text("粘贴导播发来的机位邀请链接，戴好耳机后加入。", color = Color.LightGray)
        (error ?: notice)?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        saved?.let {
            OutlinedButton(
                onClick = { join(it) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("继续上次对讲 · ${it.slot}")
            }
        }
        // Editing the link clears `room` and `invite`. This stops a slot list fetched for an
        // earlier link from being joined with a different link's data.
        OutlinedTextField(
            value = link,
            onValueChange = {
                link = it
                room = null
                invite = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("邀请链接") },
            maxLines = 3,
        )
        // Input is cut to 24 characters. Pasting a 30-character name keeps its first 24.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(24) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("你的名字") },
            singleLine = true,
        )
        // `busy` disables the button while the fetch runs, so repeated taps cannot start
        // overlapping requests.
        Button(
            onClick = {
                keyboard?.hide()
                focusManager.clearFocus()
                busy = true
                error = null
                scope.launch {
                    runCatching {
                        // The thrown message matches the first allowed message in `onFailure`, so
                        // an unparsable link is shown under that text.
                        val parsed = parseInvite(link) ?: throw IllegalStateException("邀请非法")
                        val resolved = resolveRoom(parsed.origin, parsed.slug, parsed.token)
                        // `invite` is assigned only after `resolveRoom` returns, so a failed fetch
                        // leaves it null and the enter button's guard returns early.
                        invite = parsed
                        resolved
                    }.onSuccess {
                        room = it
                        // Preselects the first unoccupied slot. If every slot is occupied, `slot`
                        // becomes "" and the enter button stays disabled.
                        slot = it.slots.firstOrNull { item -> !item.occupied }?.identity.orEmpty()
                    }.onFailure {
                        // Only two exact messages are shown as they are. Any other failure,
                        // including other server messages passed up by `resolveRoom`, shows the
                        // generic read-failure text.
                        error = when (it.message) {
                            "邀请非法", "新 token" -> it.message
                            else -> "读取房间失败"
                        }
                    }
                    // Reached after either branch, since `runCatching` catches all exceptions
                    // thrown inside its block.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && link.isNotBlank(),
        ) {
            Text(if (busy) "正在读取房间…" else "读取房间与机位")
        }
        room?.let {
            Text(it.roomName, fontSize = 22.sp)
            it.slots.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Occupied slots stay listed with the occupant's name but cannot be selected.
                    RadioButton(
                        selected = slot == item.identity,
                        onClick = { slot = item.identity },
                        enabled = !item.occupied,
                    )
                    Text(item.label + if (item.occupied) " · ${item.occupantName ?: "已占用"}" else " · 空闲")
                }
            }
            // Enabled only when the trimmed-or-not name and the chosen slot are non-blank. The
            // same trimmed name is both stored and sent.
            Button(
                onClick = {
                    keyboard?.hide()
                    focusManager.clearFocus()
                    val selectedInvite = invite ?: return@Button
                    preferences.edit().putString("name", name.trim()).apply()
                    join(
                        Session(
                            selectedInvite.origin,
                            selectedInvite.slug,
                            selectedInvite.token,
                            name.trim(),
                            slot,
                        )
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = name.isNotBlank() && slot.isNotBlank(),
            ) {
                Text("进入对讲")
            }
        }
        Text(
            "允许麦克风和通知权限。对讲期间会显示常驻通知；锁屏后音频继续，PGM 画面暂停。",
            fontSize = 13.sp,
            color = Color.Gray,
        )
        // Opens the system details page for this package through a "package:" URI, so permissions
        // denied at startup can be granted there.
        TextButton(
            onClick = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    )
                )
            },
        ) {
            Text("打开应用权限设置")
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Derives the live and preview flags from the identity's slot number, then lays out the status
 * banner, the PGM video, the speakers and the push-to-talk pad. Two dialogs are driven by local
 * flags: settings, and a leave confirmation.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun SimpleRoomScreen(state: CamState) {
    var settings by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    // An identity of "cam-3" gives 3. That number is compared with `pgmSlot` for live and with
    // `pvw` for preview, and live wins when both match.
    val own = state.identity.removePrefix("cam-").toIntOrNull()
    val live = state.connected && own == state.pgmSlot
    val preview = state.connected && own == state.pvw
    // Picks one colour for live, another for preview, and black for standby or disconnected.
    val statusColor = if (live) Color(0xFFB91C28) else if (preview) Color(0xFF21834A) else Color.Black
    // Falls back to the raw identity when the slot list has no entry for it.
    val label = state.slots.firstOrNull { it.identity == state.identity }?.label ?: state.identity
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(state.roomName, fontSize = 18.sp, maxLines = 1)
                Text(state.status, color = if (live) Color.White else if (state.connected) Color(0xFF63D391) else Color(0xFFFFB74D), fontSize = 13.sp)
            }
            // Opening settings also stops transmitting, so the mic is not left keyed while the
            // dialog covers the pad.
            TextButton(onClick = { settings = true; IntercomService.current?.ptt(false) }) {
                Text("设置")
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(statusColor, MaterialTheme.shapes.large)
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(label, fontSize = 20.sp)
            Text(
                when {
                    live -> "ON AIR · 正在播出"
                    preview -> "PREVIEW · 准备"
                    !state.connected -> "等待连接"
                    else -> "STANDBY · 待命"
                },
                fontSize = 24.sp,
            )
        }
        // The video box is hidden from accessibility services, since it has no readable content.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black)
                .semantics { invisibleToUser() },
            contentAlignment = Alignment.Center,
        ) {
            val track = state.pgm
            // With no track, the placeholder tells apart PGM being switched off from waiting for
            // the first frame.
            if (track != null) {
                PgmVideo(track)
            } else {
                Text(if (state.pgmWanted) "等待 PGM 画面" else "PGM 监看已关闭", color = Color.Gray)
            }
        }
        Spacer(Modifier.weight(1f))
        if (state.interrupted) {
            Text("音频被其他应用中断，可在设置中重新连接", color = Color(0xFFFFB74D))
        }
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Column(
            Modifier
                .heightIn(max = 100.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // The speaker list is capped at 100dp and scrolls beyond that.
            if (state.speakers.isEmpty()) Text("等待导播加入", color = Color.Gray)
            state.speakers.forEach { speaker ->
                Text(
                    "${if (speaker.speaking && !speaker.muted) "●" else "○"} ${speaker.name}  ${if (speaker.muted) "静音" else if (speaker.speaking) "正在说话" else "在线"}",
                    color = if (speaker.speaking && !speaker.muted) Color(0xFF63D391) else Color.LightGray,
                )
            }
        }
        Text(
            state.selectedDevice.ifBlank { "正在连接音频设备" },
            color = if (live) Color.White else Color.Gray,
            fontSize = 12.sp,
        )
        val background = if (state.transmitting) Color(0xFFB62F36) else Color(0xFF30343C)
        Box(
            Modifier
                .fillMaxWidth()
                .height(100.dp)
                .background(background, MaterialTheme.shapes.large)
                .pointerInput(state.mic, state.connected, state.interrupted) {
                    // The press offset is ignored, so a press anywhere on the pad counts the same.
                    detectTapGestures(onPress = { pttPress(state, it) })
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                when {
                    !state.connected -> "重连中 · 麦克风已静音"
                    state.transmitting -> "正在对讲"
                    state.mic == MicState.PTT -> "按住说话"
                    else -> "点击开麦"
                },
                fontSize = 24.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
    }
    // Every setting goes straight to the service. The dialog shows the result only once the
    // service publishes a new state.
    if (settings) AlertDialog(
        onDismissRequest = { settings = false },
        confirmButton = {
            TextButton(onClick = { settings = false }) {
                Text("返回")
            }
        },
        title = { Text("设置") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("麦克风")
                MicState.entries.forEach {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = state.mic == it, onClick = { setMicMode(it) })
                        Text(
                            when (it) {
                                MicState.PTT -> "按住说话"
                                MicState.ON -> "常开"
                                MicState.OFF -> "关闭"
                            }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("接收 PGM 画面", Modifier.weight(1f))
                    Switch(checked = state.pgmWanted, onCheckedChange = { onPgmWantedChange(it) })
                }
                Text("音频输出")
                state.devices.forEach { device ->
                    TextButton(onClick = { selectDevice(device) }) {
                        DeviceLabel(device, state)
                    }
                }
                Text("切换机位")
                state.slots.forEach { item ->
                    val disabled = !state.connected || (item.occupied && item.identity != state.identity)
                    // `settings` is always true while this dialog is shown, so `switchSlot`'s
                    // guard passes.
                    TextButton(onClick = { switchSlot(item, settings) }, enabled = !disabled) {
                        SlotLabel(item, state)
                    }
                }
                TextButton(onClick = { settings = false }) {
                    Text("返回")
                }
                // Closes settings before opening the confirmation, so the two dialogs never stack.
                TextButton(onClick = { settings = false; leaving = true }) {
                    Text("退出机位")
                }
            }
        }
    )
    // Leaving releases the slot only after a second tap. Dismissing the dialog just clears the
    // flag.
    if (leaving) AlertDialog(
        onDismissRequest = { leaving = false },
        confirmButton = {
            TextButton(onClick = { confirmLeaving(leaving) }) {
                Text("退出")
            }
        },
        dismissButton = {
            TextButton(onClick = { leaving = false }) {
                Text("取消")
            }
        },
        title = { Text("退出对讲？") },
        text = { Text("退出后当前机位会被释放。") },
    )
}

/**
 * Creates one renderer per track and lets the service initialise it (skipped when no service
 * exists). It attaches the renderer to the track and detaches and releases it when the track
 * changes or the view leaves composition.
 */
@Composable
fun PgmVideo(track: VideoTrack) {
    val context = LocalContext.current
    val renderer = remember(track) {
        SurfaceViewRenderer(context).apply {
            IntercomService.current?.initRenderer(this)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        }
    }
    DisposableEffect(track, renderer) {
        track.addRenderer(renderer)
        onDispose { pgmDispose(track, renderer) }
    }
    // The view is keyed on the renderer, so a new track's renderer replaces the old one in the layout.
    key(renderer) { AndroidView(factory = { renderer }, modifier = Modifier.fillMaxSize()) }
}


/**
 * Any exception from `Invite.parse` becomes null, which the join button reports as an invalid
 * invite.
 */
private fun parseInvite(link: String): Invite? = runCatching { Invite.parse(link) }.getOrNull()

/**
 * Unwraps a `RestResult`, either returning the room or throwing with the server's message so the
 * caller's `runCatching` can map it.
 */
private suspend fun resolveRoom(origin: String, slug: String, token: String): RoomInfo =
    when (val result = fetchRoomInfo(origin, slug, token)) {
        is RestResult.Ok -> result.value
        is RestResult.Fail -> throw IllegalStateException(result.message)
    }

/**
 * In PTT mode, transmits for exactly as long as the finger is down. In other modes, each tap
 * toggles transmission.
 */
@Suppress("UNUSED_PARAMETER")
private suspend fun PressGestureScope.pttPress(state: CamState, at: Offset) {
    val service = IntercomService.current ?: return
    if (state.mic == MicState.PTT) {
        service.ptt(true)
        // The `finally` also runs when the gesture coroutine is cancelled, for example when the
        // `pointerInput` keys change mid-press, so transmission is always switched off.
        try { awaitRelease() } finally { service.ptt(false) }
    } else {
        // Reads the service's current flow value rather than the captured `state`, so the toggle
        // uses the latest transmitting flag.
        service.ptt(!IntercomService.state.value.transmitting)
    }
}

/**
 * This and the next two helpers forward to the running service and do nothing when there is none.
 */
private fun setMicMode(mode: MicState) {
    IntercomService.current?.setMicMode(mode)
}

private fun onPgmWantedChange(wanted: Boolean) {
    IntercomService.current?.switchPgm(wanted)
}

private fun selectDevice(device: String) {
    IntercomService.current?.selectRoute(device)
}

/**
 * Adds a check mark to the route that matches `selectedDevice` exactly.
 */
@Composable
private fun DeviceLabel(device: String, state: CamState) =
    Text(AudioRoute.label(device) + if (device == state.selectedDevice) " ✓" else "")

/**
 * The slot change is sent only while the settings dialog is open.
 */
private fun switchSlot(slot: Slot, open: Boolean) {
    if (open) IntercomService.current?.changeSlot(slot)
}

/**
 * The "current" suffix takes priority over the occupant suffix, so the user's own slot never shows
 * as occupied.
 */
@Composable
private fun SlotLabel(slot: Slot, state: CamState) = Text(
    slot.label + when {
        slot.identity == state.identity -> " · 当前"
        slot.occupied -> " · ${slot.occupantName ?: "已占用"}"
        else -> ""
    }
)

/**
 * The service is asked to leave only when the confirmation flag is set.
 */
private fun confirmLeaving(leaving: Boolean) {
    if (leaving) IntercomService.current?.leave()
}

// Takes the renderer off the track and releases it.
private fun pgmDispose(track: VideoTrack, renderer: SurfaceViewRenderer) {
    // The renderer is removed before it is released, so the track no longer sends frames to it.
    track.removeRenderer(renderer)
    renderer.release()
}
