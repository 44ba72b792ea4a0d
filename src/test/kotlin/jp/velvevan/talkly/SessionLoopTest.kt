/*
 * Runs the app through AppHarness against the JoinBackend replacement and checks three session
 * outcomes: an unreachable backend is retried after Protocol.retryDelay(0), a taken camera slot
 * ends the session with the occupant's name, and a second device as cam-1 ends it with a notice
 * and a next-step button.
 */
package jp.velvevan.talkly

import java.net.URI
import jp.velvevan.talkly.backend.JoinBackend
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** The session loop's retry and terminal branches. */
class SessionLoopTest : AppHarness() {
    @Test
    fun backendOutOfReachIsRetriedAfterRetryDelay() {
        readRoom()
        waitForText("一号演播室")
        // The port is kept so that the replacement backend listens at the same origin the app
        // keeps retrying.
        val port = URI(backend.origin).port
        backend.close()
        enter()
        waitForText("服务连接失败，正在自动重试")
        backend = JoinBackend(port)
        advance(Protocol.retryDelay(0))
        waitFor { state.connected }
    }

    @Test
    fun slotTakenEndsTheSessionWithTheBackendMessage() {
        readRoom()
        waitForText("一号演播室")
        occupy("cam-1", "老李")
        enter()
        waitForText("机位已被「老李」占用，请选择其他机位")
        assertEquals(false, state.active)
    }

    @Test
    fun terminalReasonEndsTheSessionWithItsNotice() {
        join()
        room.join("cam-1", "另一台手机", null)
        waitForText("这个机位已在其他设备上打开")
        compose.onNodeWithText("下一步").assertExists()
    }
}
