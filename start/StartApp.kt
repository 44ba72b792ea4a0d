package jp.velvevan.talkly

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import jp.velvevan.talkly.backend.JoinBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README: ./build.sh -Dtest=StartApp): the join backend replacement on 127.0.0.1 with
 * its room, MainActivity built by Robolectric (the phone here), and what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val backend = JoinBackend()
        compose.waitForIdle()
        // Reading the unmerged tree finds texts inside merged containers as separate nodes.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== Talkly: the screen shows")
        texts.forEach { println("   $it") }
        println("== invite link of the room: ${backend.inviteLink("studio-a")}")
        // The host's part: Robolectric creates no service by itself.
        shadowOf(compose.activity.application).nextStartedService?.let {
            // This passes no flags and start id 1, as the first start of the service would get.
            Robolectric.buildService(IntercomService::class.java, it).create().startCommand(0, 1)
        }
        // Stops the HTTP server so that its port and threads do not outlive the run.
        backend.close()
    }
}
