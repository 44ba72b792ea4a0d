/*
 * Marks the state connected, sets its connected status text and clears any error.
 */
package jp.velvevan.talkly

internal data object ConnectedState : (CamState) -> CamState {
    override fun invoke(it: CamState) = it.copy(connected = true, status = "已连接", error = null)
}
