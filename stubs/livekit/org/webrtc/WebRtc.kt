// Stand-in for the LiveKit Android SDK's WebRTC types, written for this project; runs in-process.
package livekit.org.webrtc

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/**
 * Unlike WebRTC's VideoFrame, holds no pixel buffer or rotation.
 */
class VideoFrame(val width: Int, val height: Int, val timestampNs: Long)
