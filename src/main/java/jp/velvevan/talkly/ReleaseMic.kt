package jp.velvevan.talkly

import android.media.AudioManager
import io.livekit.android.audio.AudioSwitchHandler

internal fun releaseMic(
    service: IntercomService,
    handler: AudioSwitchHandler,
    audioFocusChange: Int,
) {
    // Ignores focus changes from a handler that is no longer the service's current one.
    if (service.audio !== handler) return
    service.pressed = false
    // Any focus state other than a gain is treated as lost focus
    service.change { it.copy(interrupted = audioFocusChange != AudioManager.AUDIOFOCUS_GAIN) }
    service.applyMic()
    service.refresh()
}
