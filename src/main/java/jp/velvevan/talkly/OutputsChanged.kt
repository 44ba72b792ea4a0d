/*
 * Listens for audio device changes and, on the service scope, copies the available and selected
 * device names into the state. It then switches to the device named by the preferred output
 * whenever that device differs from the current selection.
 */
package jp.velvevan.talkly

import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import kotlinx.coroutines.launch

internal class OutputsChanged(
    private val service: IntercomService,
    private val handler: AudioSwitchHandler,
) : (List<AudioDevice>, AudioDevice?) -> Unit {
    override fun invoke(available: List<AudioDevice>, selected: AudioDevice?) {
        service.scope.launch {
            // Callbacks from a handler that the service has since replaced are dropped.
            if (service.audio !== handler) return@launch
            service.change {
                it.copy(
                    devices = available.map { device -> device.name },
                    selectedDevice = selected?.name ?: "",
                )
            }
            val preferred = available.firstOrNull { device -> device.name == service.preferredOutput }
            if (preferred != null && preferred != selected) {
                handler.selectDevice(preferred)
            }
        }
    }
}
