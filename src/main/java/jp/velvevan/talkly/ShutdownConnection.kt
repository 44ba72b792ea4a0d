/*
 * Cancels and awaits the event job and then the heartbeat job, skipping either if null, before
 * disconnecting.
 */
package jp.velvevan.talkly

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun IntercomService.shutdownConnection(
    events: Job?,
    heartbeat: Job?,
) {
    events?.cancelAndJoin()
    heartbeat?.cancelAndJoin()
    disconnect()
}
