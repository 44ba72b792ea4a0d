package jp.velvevan.talkly

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.livekit.android.standin.StandInServer
import java.time.Duration
import jp.velvevan.talkly.backend.JoinBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** MainActivity under Robolectric, against the join backend replacement and the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    var backend = JoinBackend()
    /**
     * Set by startService; destroyed before each new start and after the test, so only one
     * instance runs.
     */
    var service: ServiceController<IntercomService>? = null
    /**
     * These getters are evaluated anew on each read, so they always see the current state and
     * activity.
     */
    val room get() = StandInServer.room("studio-a")
    val state get() = IntercomService.state.value
    val invite get() = Invite.parse(backend.inviteLink("studio-a"))
    val prefs get() = compose.activity.getSharedPreferences("talkly", 0)

    @Before
    fun resetServer() = StandInServer.reset()

    @After
    fun stop() {
        service?.destroy()
        backend.close()
    }

    // compose's waitUntil only sleeps: the service's coroutines run on the paused main looper.
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Runs the posted tasks on each poll, for up to 10 s.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun readRoom(link: String = backend.inviteLink("studio-a")) {
        // Types into the only field with a text action, then presses the next button.
        compose.onNode(hasSetTextAction()).performTextInput(link)
        click("下一步")
    }

    /** Step two of the join screen, then the host's part: the service that the app asked for. */
    fun enter(slot: String = "CAM 1", name: String = "小王") {
        waitForText("一号演播室")
        compose.onNode(hasSetTextAction()).performTextInput(name)
        click(slot)
        click("进入房间")
        // Clicking enter only records the start request, so the service is started by hand.
        startService()
    }

    fun join() {
        readRoom()
        enter()
        // Waits for both the connected state and the room screen's settings button.
        waitFor { state.connected && compose.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
    }

    fun startService() {
        val intent = shadowOf(compose.activity.application).nextStartedService
        // The earlier instance's onDestroy resets the state, keeping only its notice.
        service?.destroy()
        // create, then onStartCommand with flags 0 and startId 1.
        service = Robolectric.buildService(IntercomService::class.java, intent).create().startCommand(0, 1)
    }

    /** Another camera's session, through the app's own client. */
    fun occupy(slot: String, name: String) = runBlocking {
        // Returns the join answer, including the slot list the backend sends.
        TalklyApi().join(Session(invite.origin, invite.slug, invite.token, name, slot))
    }

    fun director(identity: String = "director-1", name: String = "导播老张") =
        room.join(identity, name, """{"role":"director","displayName":"$name"}""")

    fun advance(ms: Long) {
        // Moves the looper clock forward, so delays such as the retry wait elapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }
}
