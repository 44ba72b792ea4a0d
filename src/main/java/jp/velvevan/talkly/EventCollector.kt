/*
 * Routes each room event to IntercomService. Most events only trigger a refresh, data packets go
 * to handleData, and the reconnect events reset pressed, change the connection state and reapply
 * the mic. The only signal back to the connection owner is the disconnected deferred, completed
 * with a disconnect reason name or MEDIA_FAILURE. Every event is dropped unless service.room is
 * this exact room instance.
 */
package jp.velvevan.talkly

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// 监听 room 事件流。RoomEvent.Disconnected 时以断开原因完成 disconnected，结束本次连接。
class EventCollector(
    private val service: IntercomService,
    private val room: Room,
    private val disconnected: CompletableDeferred<String>,
    private val scope: CoroutineScope,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        // event 无论哪个 room 来，都只处理「当前活跃 room」的事件：旧 room 尾部事件会被忽略
        if (service.room !== room) return
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                // Refresh runs for every subscribed track, whatever its kind, before the direct-to
                // check.
                service.refresh()
                // 订阅到发给自己的 direct-to 音轨 → 只向该参与者回发 ready（失败忽略）
                if (event.track.kind == Track.Kind.AUDIO &&
                    Protocol.directTo(
                        event.publication.name, IntercomService.state.value.identity,
                        Protocol.meta(event.participant.metadata)
                    )
                ) {
                    run {
                        // The reply is UTF-8 JSON with type direct-to:ready and the subscribed
                        // publication's sid, sent on the talkly topic only to that publisher.
                        val payload = buildJsonObject {
                            put("type", "direct-to:ready")
                            put("trackSid", event.publication.sid)
                        }.toString().toByteArray(Charsets.UTF_8)
                        runCatching {
                            room.localParticipant.publishData(
                                payload, topic = "talkly",
                                identities = listOfNotNull(event.participant.identity)
                            )
                        }
                    }
                }
            }
            is RoomEvent.DataReceived -> service.handleData(event)
            is RoomEvent.ParticipantConnected -> {
                // 有人进房 → 刷新 + 立刻 broadcast 自己一次，补发现状
                service.refresh()
                service.broadcast()
            }
            is RoomEvent.Reconnecting -> {
                // 瞬断恢复中：标重连中、不 teardown（LiveKit 自动重连）
                service.pressed = false; service.change(NetworkDisconnected); service.applyMic()
            }
            is RoomEvent.Reconnected -> {
                // 自动重连成功只代表信令恢复：麦克风 publication 已丢失 → 以 MEDIA_FAILURE 结束本次连接，
                // 不报「假连接」；否则恢复 Connected、刷新并重发现状。
                service.pressed = false
                if (room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null) {
                    // Whoever awaits disconnected takes over from here.
                    // CompletableDeferred.complete does nothing once the deferred is already
                    // completed, so a later Disconnected event cannot replace this reason.
                    disconnected.complete("MEDIA_FAILURE")
                    return
                }
                service.change(ConnectedState); service.applyMic()
                // This is the only place in this collector that calls refresh with true, and it
                // runs only after the microphone publication has been confirmed.
                service.refresh(true)
                service.broadcast()
            }
            is RoomEvent.Disconnected -> disconnected.complete(event.reason.name)
            else -> service.refresh()
        }
    }
}
