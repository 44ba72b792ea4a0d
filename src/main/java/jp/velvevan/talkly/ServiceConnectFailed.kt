/*
 * Sets only the error text; the connection flags and status stay unchanged.
 */
package jp.velvevan.talkly

internal data object ServiceConnectFailed : (CamState) -> CamState {
    override fun invoke(it: CamState) = it.copy(error = "服务连接失败，正在自动重试")
}
