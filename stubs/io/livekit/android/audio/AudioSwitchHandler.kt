// Stand-in for the LiveKit Android SDK's AudioSwitchHandler, written for this project: hands on to Twilio's AudioSwitch.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) {
    var audioDeviceChangeListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    var onAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    private var audioSwitch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices ?: emptyList()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    fun start() {
        if (audioSwitch != null) return
        val focus = AudioManager.OnAudioFocusChangeListener { onAudioFocusChangeListener?.onAudioFocusChange(it) }
        audioSwitch = AudioSwitch(context, null, false, focus).apply {
            start { devices, selected -> audioDeviceChangeListener?.invoke(devices, selected) }
            activate()
        }
    }

    fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }
}
