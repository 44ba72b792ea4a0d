// Stand-in for the LiveKit Android SDK's Room, written for this project; runs in-process against StandInServer.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventBus
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.standin.Member
import io.livekit.android.standin.StandInServer
import io.livekit.android.standin.locked

class Room internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
    val events = EventBus<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: Map<String, RemoteParticipant> get() = locked { remote.toMap() }

    @Volatile internal var member: Member? = null
    internal var autoSubscribe = true
    internal val remote = LinkedHashMap<String, RemoteParticipant>()

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        // Unlike the SDK, which connects to any LiveKit server URL, this stub accepts only
        // StandInServer.URL and a token that StandInServer issued in this process.
        require(url == StandInServer.URL) { "unknown LiveKit url: $url" }
        locked {
            val grant = requireNotNull(StandInServer.grant(token)) { "token not issued by the stand-in server" }
            val server = StandInServer.room(grant.room)
            autoSubscribe = options.autoSubscribe
            val me = server.add(grant.identity, grant.name, grant.metadata, this)
            member = me
            for (m in server.members) if (m !== me) {
                remote[m.identity] = RemoteParticipant(this, m).also { rp ->
                    m.tracks.forEach { rp.pubs[it.sid] = RemoteTrackPublication(rp, it) }
                }
            }
            if (autoSubscribe) remote.values.forEach { rp -> rp.pubs.values.forEach { it.setSubscribed(true) } }
        }
    }

    fun disconnect() {
        locked { member?.let { it.room.evict(it, DisconnectReason.CLIENT_INITIATED) } }
    }

    fun initVideoRenderer(renderer: SurfaceViewRenderer) = renderer.init()

    internal fun emit(event: RoomEvent) {
        events.flow.tryEmit(event)
    }

    internal fun view(m: Member): RemoteParticipant? = remote[m.identity]?.takeIf { it.member === m }

    internal fun detach() {
        member = null
        remote.clear()
    }
}
