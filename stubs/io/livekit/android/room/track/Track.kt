// Stand-in for the LiveKit Android SDK's tracks and publications, written for this project; runs in-process.
package io.livekit.android.room.track

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.standin.ServerTrack
import io.livekit.android.standin.locked
import livekit.org.webrtc.VideoSink
import java.util.concurrent.CopyOnWriteArrayList

abstract class Track internal constructor(val name: String, val kind: Kind, val sid: String) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { MICROPHONE, CAMERA, UNKNOWN }
}

class LocalAudioTrack internal constructor(name: String, sid: String) : Track(name, Kind.AUDIO, sid) {
    @Volatile var enabled: Boolean = true
}

class RemoteAudioTrack internal constructor(name: String, sid: String) : Track(name, Kind.AUDIO, sid)

open class VideoTrack internal constructor(name: String, sid: String) : Track(name, Kind.VIDEO, sid) {
    internal val sinks = CopyOnWriteArrayList<VideoSink>()
    fun addRenderer(renderer: VideoSink) {
        sinks.addIfAbsent(renderer)
    }
    fun removeRenderer(renderer: VideoSink) {
        sinks.remove(renderer)
    }
}

class RemoteVideoTrack internal constructor(name: String, sid: String) : VideoTrack(name, sid)

abstract class TrackPublication internal constructor(internal val st: ServerTrack) {
    val sid: String get() = st.sid
    val name: String get() = st.name
    val kind: Track.Kind get() = st.kind
    val source: Track.Source get() = st.source
    val muted: Boolean get() = st.muted
    abstract val track: Track?
}

class LocalTrackPublication internal constructor(st: ServerTrack) : TrackPublication(st) {
    override val track: LocalAudioTrack? get() = st.local
}

class RemoteTrackPublication internal constructor(internal val participant: RemoteParticipant, st: ServerTrack) :
    TrackPublication(st) {
    @Volatile private var current: Track? = null
    override val track: Track? get() = current
    val subscribed: Boolean get() = current != null

    /**
     * Subscription here takes effect at once and emits TrackSubscribed or TrackUnsubscribed
     * synchronously, whereas the SDK only sends the request to the server and the track arrives
     * later.
     */
    fun setSubscribed(subscribed: Boolean) {
        locked {
            if (subscribed == this.subscribed) return
            val t = current ?: if (kind == Track.Kind.AUDIO) RemoteAudioTrack(name, sid) else RemoteVideoTrack(name, sid)
            current = if (subscribed) t else null
            participant.room.emit(
                if (subscribed) RoomEvent.TrackSubscribed(t, this, participant)
                else RoomEvent.TrackUnsubscribed(t, this, participant)
            )
        }
    }
}
