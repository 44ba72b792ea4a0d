/*
 * Sets only the error text, leaving the connection flags and status unchanged.
 */
package jp.velvevan.talkly

internal data object ConnectionInterrupted : (CamState) -> CamState {
    override fun invoke(it: CamState) = it.copy(error = "连接中断，正在自动重试")
}
