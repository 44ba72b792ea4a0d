/*
 * Resets the state to disconnected with the press flag, retry counters and error cleared; attempt
 * 0 shows the first-connect text, and any other attempt shows the reconnect text.
 */
package jp.velvevan.talkly

internal class ConnectingStatus(
    private val attempt: Int,
) : (CamState) -> CamState {
    override fun invoke(it: CamState) = it.copy(
        connected = false,
        status = if (attempt == 0) "正在连接" else "网络中断，正在自动重连",
        pressed = false,
        retryCount = 0,
        retryLimit = 0,
        error = null,
    )
}
