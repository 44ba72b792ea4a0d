// Stand-in for the LiveKit Android SDK's video renderer, written for this project: a plain view that counts frames.
package io.livekit.android.renderer

import android.content.Context
import android.os.Looper
import android.view.View
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    @Volatile var frames: Int = 0
        private set

    fun init() {}

    fun setScalingType(type: RendererCommon.ScalingType) {}

    fun release() {}

    /**
     * Counts frames; the SDK renderer draws them.
     */
    override fun onFrame(frame: VideoFrame) {
        synchronized(this) { frames++ }
        if (Looper.myLooper() == Looper.getMainLooper()) invalidate() else postInvalidate()
    }
}
