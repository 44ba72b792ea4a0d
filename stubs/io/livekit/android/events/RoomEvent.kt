// Stand-in for the LiveKit Android SDK's room events, written for this project; runs in-process.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventBus<T> internal constructor() {
    internal val flow = MutableSharedFlow<T>(extraBufferCapacity = 1024)
    val events: SharedFlow<T> = flow.asSharedFlow()
}

enum class DisconnectReason { UNKNOWN_REASON, CLIENT_INITIATED, DUPLICATE_IDENTITY, PARTICIPANT_REMOVED, ROOM_DELETED }

/**
 * Unlike the LiveKit SDK, where every room event carries the Room it came from, these events have
 * no room field.
 */
sealed class RoomEvent {
    class TrackSubscribed(val track: Track, val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackUnsubscribed(val track: Track, val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackPublished(val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackUnpublished(val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackMuted(val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackUnmuted(val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class DataReceived(val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    class Disconnected(val reason: DisconnectReason) : RoomEvent()
}
