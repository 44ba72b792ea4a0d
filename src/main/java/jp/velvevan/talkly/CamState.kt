package jp.velvevan.talkly

import io.livekit.android.room.track.VideoTrack

/** Everything the screens show, as [IntercomService] keeps it. */
data class CamState(
    val identity: String = "",
    val displayName: String = "",
    val roomName: String = "",
    val slots: List<Slot> = emptyList(),
    val connected: Boolean = false,
    val status: String = "",
    val error: String? = null,
    val mic: MicState = MicState.PTT,
    val pressed: Boolean = false,
    val transmitting: Boolean = false,
    val interrupted: Boolean = false,
    val localLevel: Float = 0f,
    val speakers: List<Speaker> = emptyList(),
    val pgmSlot: Int? = null,
    val pvw: Int? = null,
    val pgm: VideoTrack? = null,
    val pgmWanted: Boolean = true,
    val devices: List<String> = emptyList(),
    val selectedDevice: String = "",
    val routeFailed: Boolean = false,
    val lastPing: Long? = null,
    val retryCount: Int = 0,
    val retryLimit: Int = 0,
    // The service holds a session: the activity shows the room screen, else the join screen.
    val active: Boolean = false,
    // Why the last session ended, shown on the join screen.
    val notice: String? = null,
)
