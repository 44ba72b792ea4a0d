// Stand-in for a LiveKit server, written for this project; runs in-process. All state is guarded by StandInServer.
package io.livekit.android.standin

import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.VideoFrame
import java.util.UUID

internal inline fun <T> locked(block: () -> T): T = synchronized(StandInServer, block)

internal fun newSid() = "TR_" + UUID.randomUUID().toString().replace("-", "").take(12)

object StandInServer {
    const val URL = "wss://livekit.stand-in"

    internal class Grant(val room: String, val identity: String, val name: String, val metadata: String)

    private val grants = HashMap<String, Grant>()
    private val rooms = HashMap<String, ServerRoom>()

    // Tokens here are random strings kept in a map that connect looks up, unlike the signed JWTs
    // of a LiveKit server, so a token works only in the process that issued it and carries no
    // readable grants.
    fun token(room: String, identity: String, name: String, metadata: String): String = locked {
        val token = "grant-" + UUID.randomUUID()
        grants[token] = Grant(room, identity, name, metadata)
        token
    }

    internal fun grant(token: String): Grant? = locked { grants[token] }

    // Rooms are created on first use, as on a LiveKit server, but they are never closed when they
    // empty out; only delete or reset removes them.
    fun room(name: String): ServerRoom = locked { rooms.getOrPut(name) { ServerRoom(name) } }

    internal fun forget(room: ServerRoom) {
        locked { rooms.remove(room.name, room) }
    }

    fun reset() {
        locked { rooms.clear(); grants.clear() }
    }
}

data class Packet(val from: String?, val topic: String?, val json: String)

class ServerRoom internal constructor(val name: String) {
    private val list = ArrayList<Member>()
    val members: List<Member> get() = locked { list.toList() }

    fun member(identity: String): Member? = locked { list.firstOrNull { it.identity == identity } }

    fun join(identity: String, name: String, metadata: String?): Member = locked { add(identity, name, metadata, null) }

    fun sendData(json: String, topic: String = "talkly", to: List<String>? = null) {
        locked { deliver(null, json, topic, to) }
    }

    fun remove(identity: String) {
        locked { member(identity)?.let { evict(it, DisconnectReason.PARTICIPANT_REMOVED) } }
    }

    fun delete() {
        locked {
            val all = list.toList()
            list.clear()
            all.forEach { m -> m.client?.let { it.detach(); it.emit(RoomEvent.Disconnected(DisconnectReason.ROOM_DELETED)) } }
            StandInServer.forget(this)
        }
    }

    fun drop(identity: String) {
        locked { member(identity)?.let { it.dropped = true; it.client?.emit(RoomEvent.Reconnecting) } }
    }

    fun restore(identity: String, keepTracks: Boolean = true) {
        locked {
            val m = member(identity) ?: return
            if (!keepTracks) m.tracks.forEach { m.unpublish(it) }
            m.dropped = false
            m.client?.emit(RoomEvent.Reconnected)
        }
    }

    // Callers hold the lock from here on.
    internal fun clients(except: Member?) = list.filter { it !== except }.mapNotNull { it.client }

    internal fun add(identity: String, name: String, metadata: String?, client: Room?): Member {
        list.firstOrNull { it.identity == identity }?.let { evict(it, DisconnectReason.DUPLICATE_IDENTITY) }
        val m = Member(this, identity, name, metadata, client)
        clients(null).forEach { c ->
            val rp = RemoteParticipant(c, m)
            c.remote[identity] = rp
            c.emit(RoomEvent.ParticipantConnected(rp))
        }
        list += m
        return m
    }

    internal fun evict(m: Member, reason: DisconnectReason) {
        if (!list.remove(m)) return
        clients(null).forEach { c ->
            c.view(m)?.let { rp -> c.remote.remove(m.identity); c.emit(RoomEvent.ParticipantDisconnected(rp)) }
        }
        m.client?.let { it.detach(); it.emit(RoomEvent.Disconnected(reason)) }
    }

    internal fun deliver(from: Member?, json: String, topic: String?, to: List<String>?) {
        for (m in list) {
            if (m === from || (to != null && m.identity !in to)) continue
            val c = m.client
            if (c == null) m.packets += Packet(from?.identity, topic, json)
            else if (!m.dropped) c.emit(RoomEvent.DataReceived(json.toByteArray(), from?.let { c.view(it) }, topic))
        }
    }

    internal fun speakersChanged() {
        val speaking = list.filter { it.level > 0f }.sortedByDescending { it.level }
        list.forEach { me ->
            val c = me.client ?: return@forEach
            c.emit(RoomEvent.ActiveSpeakersChanged(speaking.mapNotNull { if (it === me) c.localParticipant else c.view(it) }))
        }
    }
}

class Member internal constructor(
    internal val room: ServerRoom,
    val identity: String,
    val name: String,
    val metadata: String?,
    internal val client: Room?,
) {
    private val trackList = ArrayList<ServerTrack>()
    internal val packets = ArrayList<Packet>()
    @Volatile internal var level = 0f
    @Volatile internal var dropped = false

    val tracks: List<ServerTrack> get() = locked { trackList.toList() }
    val received: List<Packet> get() = locked { packets.toList() }

    fun publishAudio(name: String): ServerTrack = locked { publish(name, Track.Kind.AUDIO, Track.Source.MICROPHONE, null) }

    fun publishVideo(name: String): ServerTrack = locked { publish(name, Track.Kind.VIDEO, Track.Source.CAMERA, null) }

    fun unpublish(track: ServerTrack) {
        locked {
            if (!trackList.remove(track)) return
            forEachView { c, rp ->
                rp.pubs.remove(track.sid)?.let { p -> p.setSubscribed(false); c.emit(RoomEvent.TrackUnpublished(p, rp)) }
            }
        }
    }

    fun setMuted(track: ServerTrack, muted: Boolean) {
        locked {
            if (track.muted == muted) return
            track.muted = muted
            forEachView { c, rp ->
                rp.pubs[track.sid]?.let { c.emit(if (muted) RoomEvent.TrackMuted(it, rp) else RoomEvent.TrackUnmuted(it, rp)) }
            }
        }
    }

    fun sendData(json: String, topic: String = "talkly", to: List<String>? = null) {
        locked { room.deliver(this, json, topic, to) }
    }

    fun setLevel(level: Float) {
        locked { this.level = level; room.speakersChanged() }
    }

    fun leave() {
        locked { room.evict(this, DisconnectReason.CLIENT_INITIATED) }
    }

    internal fun publish(name: String, kind: Track.Kind, source: Track.Source, local: LocalAudioTrack?): ServerTrack {
        val t = ServerTrack(this, local?.sid ?: newSid(), name, kind, source, local)
        trackList += t
        forEachView { c, rp ->
            val p = RemoteTrackPublication(rp, t)
            rp.pubs[t.sid] = p
            c.emit(RoomEvent.TrackPublished(p, rp))
            if (c.autoSubscribe) p.setSubscribed(true)
        }
        return t
    }

    private inline fun forEachView(block: (Room, RemoteParticipant) -> Unit) =
        room.clients(this).forEach { c -> c.view(this)?.let { block(c, it) } }
}

class ServerTrack internal constructor(
    private val owner: Member,
    val sid: String,
    val name: String,
    val kind: Track.Kind,
    val source: Track.Source,
    internal val local: LocalAudioTrack?,
) {
    @Volatile var muted = false
        internal set
    val enabled: Boolean get() = local?.enabled ?: true
    internal val localPublication by lazy { LocalTrackPublication(this) }

    val subscribers: List<String> get() = locked { copies().map { it.first.identity } }

    fun sendFrame(width: Int, height: Int) {
        val sinks = locked { copies().mapNotNull { it.second.track as? VideoTrack }.flatMap { it.sinks } }
        val frame = VideoFrame(width, height, System.nanoTime())
        sinks.forEach { it.onFrame(frame) }
    }

    private fun copies() = owner.room.members.mapNotNull { m ->
        m.client?.view(owner)?.pubs?.get(sid)?.takeIf { it.subscribed }?.let { m to it }
    }
}
