package jp.velvevan.talkly

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.down
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.up
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test per job of the app, driven from MainActivity. */
class JobsTest : AppHarness() {
    /**
     * Metadata that Protocol.meta accepts, giving a peer camera a role and a name.
     */
    private val cameraMeta = """{"role":"camera","displayName":"老李"}"""

    @Test
    fun startShowsJoinScreenAndAsksForPermissions() {
        // The next button is disabled while the link field is empty.
        compose.onNodeWithText("下一步").assertIsNotEnabled()
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        // Both permissions are asked for together, in this order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), asked)
    }

    @Test
    fun readRoomShowsParseErrorBackendErrorAndSlots() {
        // Invite.parse rejects the ftp scheme, as RulesTest also shows.
        readRoom("ftp://invite.example/r/x/join?t=1")
        waitForText("邀请链接解析失败", substring = true)
        // With the token replaced, the backend refuses the join and the screen shows TalklyApi's
        // message for that answer.
        compose.onNode(hasText("ftp://", substring = true)).performTextReplacement(backend.inviteLink("studio-a").replace(invite.token, "old"))
        click("下一步")
        waitForText("邀请链接已失效，请向导播获取新链接")
        // Taken before the room is read, so the slot list marks CAM 2 as occupied and disables it.
        occupy("cam-2", "老李")
        compose.onNode(hasText("http://", substring = true)).performTextReplacement(backend.inviteLink("studio-a"))
        click("下一步")
        waitForText("一号演播室")
        compose.onNode(hasText("CAM 2") and hasText("老李")).assertIsNotEnabled()
    }

    @Test
    fun joinSavesNameStartsServiceAndConnects() {
        join()
        assertEquals("小王", prefs.getString("name", null))
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        val saved = wireJson.decodeFromString(Session.serializer(), prefs.getString("session", null)!!)
        assertEquals("cam-1", saved.slot)
        // Only a session saved after joining carries previousSessionId.
        assertNotNull(saved.previousSessionId)
        assertEquals(Track.Source.MICROPHONE, room.member("cam-1")!!.tracks.single().source)
        waitForText("CAM-1")
        // STBY, because no tally message has arrived yet.
        waitForText("STBY")
    }

    @Test
    fun resumeJoinsAgainWithTheSavedSession() {
        join()
        // Removal gives PARTICIPANT_REMOVED, a terminal reason, so the session ends with its
        // notice.
        room.remove("cam-1")
        waitForText("你已被导播移出房间")
        click("继续上次对讲 · CAM-1")
        // The resume button only asks for the service, so it is started by hand.
        startService()
        waitFor { state.connected && room.member("cam-1") != null }
    }

    @Test
    fun tallyLightsThisSlot() {
        join()
        val tally = room.join("obs-tally-1", "Tally", null)
        // Slot 1 on program is this camera, so the light reads ON AIR.
        tally.sendData("""{"type":"tally:state","pgm":1,"pvw":2}""")
        waitForText("ON AIR")
        // Sent by the room itself, and still applied: slot 1 on preview shows PREVIEW.
        room.sendData("""{"type":"tally:state","pgm":2,"pvw":1}""")
        waitForText("PREVIEW")
        tally.sendData("""{"type":"tally:state","pgm":3,"pvw":2}""")
        // Neither slot is 1, so the light goes back to standby.
        waitForText("STBY")
    }

    @Test
    fun talkHoldsInPttAndTogglesInOpenMic() {
        join()
        val director = director()
        val mic = room.member("cam-1")!!.tracks.single()
        compose.onNodeWithText("按住说话").performTouchInput { down(center) }
        waitFor { state.transmitting }
        assertTrue(mic.enabled)
        room.member("cam-1")!!.setLevel(0.6f)
        waitFor { state.localLevel == 0.6f }
        // The button's label changes while held, so the release is aimed at the new label.
        compose.onNodeWithText("正在说话").performTouchInput { up() }
        waitFor { !state.transmitting }
        assertFalse(mic.enabled)
        // The director receives this camera's mic-state broadcast.
        waitFor { director.received.any { "\"transmitting\":true" in it.json } }

        // Open mic transmits at once; each tap then toggles it.
        IntercomService.current!!.setMicMode(MicState.ON)
        waitForText("麦克风已开")
        click("麦克风已开")
        waitForText("已静音 · 点击开麦")
        assertFalse(mic.enabled)
        click("已静音 · 点击开麦")
        waitFor { state.transmitting && mic.enabled }
    }

    @Test
    fun directorSetsTheMicModeOfThisCameraOnly() {
        join()
        val director = director()
        // Ignored: the sender is a camera, not a director.
        room.join("cam-2", "老李", cameraMeta).sendData("""{"type":"director:set-mic-state","identity":"cam-1","state":"on"}""")
        // Ignored: a director's command aimed at another camera.
        director.sendData("""{"type":"director:set-mic-state","identity":"cam-2","state":"on"}""")
        // advance(0) runs the pending tasks, so both messages have been handled before the check.
        advance(0)
        assertEquals(MicState.PTT, state.mic)
        director.sendData("""{"type":"director:set-mic-state","identity":"cam-1","state":"on"}""")
        waitForText("麦克风已开")
        assertEquals(MicState.ON, state.mic)
    }

    @Test
    fun hearTheRoomByPermissionsAndDirectTracks() {
        join()
        val director = director()
        val voice = director.publishAudio("microphone")
        val peerVoice = room.join("cam-2", "老李", cameraMeta).publishAudio("microphone")
        // A director's microphone is heard under any permissions.
        waitFor { "cam-1" in voice.subscribers }
        // A peer camera is not heard until the permissions allow it.
        assertFalse("cam-1" in peerVoice.subscribers)
        // Cameras may now hear cameras, so refresh subscribes to the peer.
        room.sendData("""{"type":"room:permissions-updated","rolePermissions":{"camera":["director","camera"]}}""")
        waitFor { "cam-1" in peerVoice.subscribers }
        val direct = director.publishAudio("direct-to:cam-1")
        // The director is told that the direct track, named by its sid, is ready.
        waitFor { director.received.any { "direct-to:ready" in it.json && direct.sid in it.json } }

        director.setLevel(0.3f)
        director("director-2", "导播小刘").apply { publishAudio("microphone") }.setLevel(0.9f)
        waitForText("导播小刘")
        // At levels 0.3 and 0.9 the screen shows the second director's name, a +1, and the role
        // label.
        compose.onNodeWithText("+1").assertExists()
        compose.onNodeWithText("导播").assertExists()
    }

    @Test
    fun pgmIsReceivedOnlyWhileWantedAndInForeground() {
        join()
        val director = director()
        val pgm = director.publishVideo("pgm")
        // Received because PGM is wanted by default and the activity is started.
        waitFor { "cam-1" in pgm.subscribers && state.pgm != null }
        compose.onNodeWithText("等待导播开启…").assertDoesNotExist()
        val next = director.publishVideo("pgm")
        director.unpublish(pgm)
        // When a new PGM track is published and the old one unpublished, the state keeps a track
        // while the old one loses this subscriber.
        waitFor { state.pgm != null && "cam-1" !in pgm.subscribers }
        compose.waitForIdle()
        next.sendFrame(1280, 720)
        // The renderer that the layout shows is the one that the new track draws into.
        fun View.renderers(): List<SurfaceViewRenderer> =
            if (this is SurfaceViewRenderer) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.renderers() }?.toList().orEmpty()
        // Exactly one renderer is in the window, and it has drawn the one frame.
        assertEquals(1, compose.activity.window.decorView.renderers().single().frames)
        compose.onNodeWithContentDescription("设置").performClick()
        // Switching PGM off in settings unsubscribes the track.
        click("PGM 正在接收")
        waitFor { "cam-1" !in next.subscribers }
        waitForText("PGM 已关闭")
        IntercomService.current!!.switchPgm(true)
        waitFor { "cam-1" in next.subscribers }
        // Stopping the activity clears the foreground flag, and the video is dropped even though
        // PGM is wanted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { "cam-1" !in next.subscribers }
    }

    @Test
    fun settingsChangeMicModeOutputSlotAndLeave() {
        join()
        compose.onNodeWithContentDescription("设置").performClick()
        click("常开")
        waitFor { state.mic == MicState.ON }
        // The plug broadcast makes a wired headset available, and it becomes the selected device.
        compose.activity.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        waitFor { state.selectedDevice == "Wired Headset" }
        click("扬声器")
        // Choosing the speaker is stored as preferred and followed, so routeFailed stays false.
        waitFor { state.selectedDevice == "Speakerphone" && !state.routeFailed }
        assertEquals("Speakerphone", IntercomService.current!!.preferredOutput)
        click("CAM 3")
        // Switching slot joins cam-3, then replaces the connection, so cam-1 leaves the room.
        waitFor { state.connected && state.identity == "cam-3" && room.member("cam-1") == null }
        compose.onNodeWithContentDescription("设置").performClick()
        click("离开房间")
        click("离开")
        waitForText("下一步")
        assertNull(prefs.getString("session", null))
        // Leaving released cam-3, so another camera can take it.
        assertTrue(occupy("cam-3", "老李").slots.single { it.identity == "cam-3" }.occupied)
    }

    @Test
    fun slotsUpdatedRefreshesTheSlotList() {
        join()
        occupy("cam-2", "老李")
        // Another camera's join arrives as a slots update.
        waitFor { state.slots.single { it.identity == "cam-2" }.occupied }
    }

    @Test
    fun reconnectsAndRetriesAfterLostMicrophone() {
        join()
        room.drop("cam-1")
        // A drop shows the reconnecting notice.
        waitForText("网络中断，正在自动重连")
        room.restore("cam-1")
        waitFor { state.connected }
        room.drop("cam-1")
        // Restored without its tracks, the connection ends and the loop takes over.
        room.restore("cam-1", keepTracks = false)
        waitFor { !state.connected }
        // The first wait of the loop is retryDelay(0); after it the loop joins again and publishes
        // a single mic track.
        advance(Protocol.retryDelay(0))
        waitFor { state.connected && room.member("cam-1")?.tracks?.size == 1 }
    }

    @Test
    fun audioFocusLossMutesUntilItReturns() {
        join()
        val audioManager = compose.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The focus listener that the audio handler registered.
        val focus = shadowOf(audioManager).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        waitForText("对讲被来电或其他应用打断，结束后自动恢复")
        IntercomService.current!!.ptt(true)
        // While interrupted, a press does not transmit.
        assertFalse(state.transmitting)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitFor { !state.interrupted }
        compose.onNodeWithText("对讲被来电或其他应用打断，结束后自动恢复").assertDoesNotExist()
    }

    @Test
    fun opensTheAppDetailsSettings() {
        click("打开 App 权限与电池设置")
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings page opens for the app's own package.
        assertEquals("package:jp.velvevan.talkly", intent.dataString)
    }
}
