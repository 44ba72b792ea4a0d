/*
 * Copies the room name, identity and slots from a join response into the state, leaving all other
 * fields untouched.
 */
package jp.velvevan.talkly

internal class JoinedState(
    private val joined: JoinResponse,
) : (CamState) -> CamState {
    override fun invoke(it: CamState) = it.copy(
        roomName = joined.roomName,
        identity = joined.identity,
        slots = joined.slots,
    )
}
