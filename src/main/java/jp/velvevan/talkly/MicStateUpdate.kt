/*
 * Produces a CamState copy whose mic field becomes the captured state.
 */
package jp.velvevan.talkly

class MicStateUpdate(private val state: MicState) : (CamState) -> CamState {
    override operator fun invoke(it: CamState): CamState = it.copy(mic = state)
}
