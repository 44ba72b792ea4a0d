/*
 * Wraps a Compose boolean state as a no-argument function that sets it to false when invoked.
 */
package jp.velvevan.talkly

import androidx.compose.runtime.MutableState

// Callback from RoomScreen that clears the "leaving" flag.
internal class LeavingResetAction(
    private val leavingState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        clearLeaving()
    }

    fun setLeaving(value: Boolean) {
        // Writing the MutableState makes Compose recompose anything that reads it.
        leavingState.value = value
    }
}

private fun LeavingResetAction.clearLeaving() {
    setLeaving(false)
}
