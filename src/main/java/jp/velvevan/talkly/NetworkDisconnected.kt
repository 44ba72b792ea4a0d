package jp.velvevan.talkly

/**
 * Clears push-to-talk, last ping and retry counters but keeps any existing error.
 */
internal data object NetworkDisconnected : (CamState) -> CamState {
    override fun invoke(it: CamState) = it.copy(
        connected = false,
        status = "网络中断，正在自动重连",
        pressed = false,
        lastPing = null,
        retryCount = 0,
        retryLimit = 0,
    )
}
