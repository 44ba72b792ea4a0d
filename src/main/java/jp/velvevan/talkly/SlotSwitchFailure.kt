/*
 * Records the exception message, or a fixed fallback, as the CamState error.
 */
package jp.velvevan.talkly

class SlotSwitchFailure(private val e: Exception) : (CamState) -> CamState {
    override operator fun invoke(it: CamState): CamState =
        it.copy(error = e.message ?: "切换机位失败")
}
