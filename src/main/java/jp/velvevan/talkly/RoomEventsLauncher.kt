/*
 * Builds an EventCollector that shares this room, service and disconnected deferred, so events
 * from this flow can complete that deferred for whoever awaits it.
 */
package jp.velvevan.talkly

import io.livekit.android.room.Room
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// 收集 room 事件流；SharedFlow 不会结束，协程被取消前一直挂起。
class RoomEventsLauncher(
    private val room: Room,
    private val service: IntercomService,
    private val disconnected: CompletableDeferred<String>,
) {
    suspend fun run(scope: CoroutineScope) {
        room.events.events.collect(EventCollector(service, room, disconnected, scope))
    }
}
