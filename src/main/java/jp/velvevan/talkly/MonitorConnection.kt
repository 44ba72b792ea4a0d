/*
 * Runs a once-a-second watchdog over one room for as long as the coroutine stays active. On each
 * tick it idles if the service now holds a different room. Otherwise, if the state says connected
 * but no microphone track is published, it flags a media failure. It then keeps the audio route
 * and the state refreshed.
 */
package jp.velvevan.talkly

import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.monitorConnection(
    service: IntercomService,
    room: Room,
    disconnected: CompletableDeferred<String>,
    handler: AudioSwitchHandler,
) {
    var beats = 0
    while (isActive) {
        delay(1000)
        // A replaced room keeps this loop running but idle until the scope is cancelled.
        if (service.room !== room) continue
        with(service) {
            if (IntercomService.state.value.connected && room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null) {
                change(ConnectionInterrupted)
                // complete takes effect only the first time, so later ticks cannot change the
                // recorded reason.
                disconnected.complete("MEDIA_FAILURE")
            }
            maintainAudioRoute(handler)
            refresh()
            // Broadcast on every tenth beat of the one-second loop
            if (++beats % 10 == 0) broadcast()
        }
    }
}
