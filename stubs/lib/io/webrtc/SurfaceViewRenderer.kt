// Stand-in for the WebRTC renderer: a SurfaceView that takes video frames and draws nothing.
package io.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * A view that shows a video track's frames. This stand-in has no GL, so frames are counted and
 * dropped.
 */
class SurfaceViewRenderer : SurfaceView, VideoSink {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Readies drawing with the GL context [sharedContext]; nothing to ready without GL. */
    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {}

    /**
     * Empty here; WebRTC's renderer frees its GL resources on release.
     */
    fun release() {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    /** The frames it was handed; none is drawn. */
    var framesReceived = 0
        private set

    override fun onFrame(frame: VideoFrame) {
        framesReceived++
    }
}

/** Settings shared by renderers. */
object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT }
}

/** The GL context renderers share; there is no GL in this stand-in. */
class EglBase {
    /** The handle renderers are given to share this context. */
    class Context

    val eglBaseContext = Context()
}
