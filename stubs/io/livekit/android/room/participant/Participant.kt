// Stand-in for the LiveKit Android SDK's participants, written for this project; runs in-process.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.standin.Member
import io.livekit.android.standin.locked
import io.livekit.android.standin.newSid

abstract class Participant internal constructor() {
    internal abstract val member: Member?
    val identity: String? get() = member?.identity
    val name: String? get() = member?.name
    val metadata: String? get() = member?.metadata
    val audioLevel: Float get() = member?.level ?: 0f
    /**
     * Here isSpeaking is derived from audioLevel, whereas in the LiveKit SDK it is a separate flag
     * set from the server's speaker updates.
     */
    val isSpeaking: Boolean get() = audioLevel > 0f
    abstract val trackPublications: Map<String, TrackPublication>
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    override val member: Member? get() = room.member
    override val trackPublications: Map<String, LocalTrackPublication>
        get() = locked { member?.tracks?.associate { it.sid to it.localPublication } ?: emptyMap() }

    fun createAudioTrack(name: String = "microphone") = LocalAudioTrack(name, newSid())

    suspend fun publishAudioTrack(track: LocalAudioTrack): Boolean =
        locked { member?.publish(track.name, Track.Kind.AUDIO, Track.Source.MICROPHONE, track) != null }

    /**
     * The SDK's reliability argument is absent in this stub.
     */
    suspend fun publishData(data: ByteArray, topic: String? = null, identities: List<String>? = null) {
        locked {
            val m = member
            check(m != null && !m.dropped) { "not connected" }
            m.room.deliver(m, String(data, Charsets.UTF_8), topic, identities)
        }
    }

    fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }
}

class RemoteParticipant internal constructor(internal val room: Room, override val member: Member) : Participant() {
    internal val pubs = LinkedHashMap<String, RemoteTrackPublication>()
    override val trackPublications: Map<String, RemoteTrackPublication> get() = locked { pubs.toMap() }
}
