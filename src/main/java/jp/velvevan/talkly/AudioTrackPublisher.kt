/*
 * Delegates to the room's local participant and returns whatever Boolean publishAudioTrack yields
 * for this track.
 */
package jp.velvevan.talkly

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack

// 单独发布本地音轨，返回是否发布成功。
class AudioTrackPublisher(private val room: Room, private val track: LocalAudioTrack) {
    suspend fun run(): Boolean = room.localParticipant.publishAudioTrack(track)
}
