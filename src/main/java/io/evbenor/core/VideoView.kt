/*
 * Shows a participant's camera or screen-share track in a SurfaceViewRenderer inflated from a
 * layout. setup stores the participant and the screen-share flag, then activate initialises the
 * renderer with the shared WebRtc EGL context. renderVideo attaches the renderer as a sink of the
 * chosen track and stopVideoRender detaches it. Every layout change runs stopVideoRender and then
 * renderVideo, so the sink follows whichever track getVideoTrack picks at that moment. release
 * detaches the renderer and frees it.
 */
package io.evbenor.core

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import io.webrtc.RendererCommon
import io.webrtc.SurfaceViewRenderer
import io.webrtc.VideoSink

class VideoView : LinearLayout {
    /**
     * Filled by init from the layout, so the non-null assertions below rely on view_video
     * containing video_renderer.
     */
    var videoRenderer: SurfaceViewRenderer? = null
    private var participant: DyteJoinedMeetingParticipant? = null
    private var controllerContainer: IControllerContainer? = null
    private var isScreenShare = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    /**
     * All three constructors route here, so inflation and the layout listener are set up whichever
     * constructor the framework uses.
     */
    private fun init(context: Context) {
        inflate(context, R.layout.view_video, this)
        videoRenderer = findViewById(R.id.video_renderer)
        // This fires on every bounds change, including before setup; then participant is null,
        // getVideoTrack returns null and the renderer is hidden. Detaching first means each pass
        // starts from a renderer that is not attached.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            stopVideoRender()
            renderVideo()
        }
    }

    /**
     * Nothing is shown until this runs, because getVideoTrack needs the participant it stores.
     */
    internal fun setup(
        controllerContainer: IControllerContainer,
        dyteParticipant: DyteJoinedMeetingParticipant,
        isScreenShare: Boolean
    ) {
        this.participant = dyteParticipant
        this.controllerContainer = controllerContainer
        this.isScreenShare = isScreenShare
        activate()
    }

    private fun activate() {
        // Aspect-fit keeps the whole frame visible and letterboxes it when the view's ratio
        // differs.
        videoRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        try {
            // Initialisation errors are logged and swallowed, so setup still returns normally.
            videoRenderer?.init(
                WebRtc.rootEglBase.eglBaseContext,
                null
            )
        } catch (e: Exception) {
            DyteLogger.error("VideoView::activate::error", e)
        }
    }

    /**
     * Shows and attaches when a track exists, otherwise hides the renderer; a null renderer makes
     * the assertion throw, and that is caught and logged.
     */
    fun renderVideo() {
        try {
            val videoTrack = getVideoTrack()
            if (videoTrack != null) {
                videoRenderer?.visibility = VISIBLE
                videoTrack.addSinkCatching(videoRenderer!!)
            } else {
                videoRenderer?.visibility = GONE
            }
        } catch (e: Exception) {
            DyteLogger.error("VideoView::renderVideo::error", e)
        }
    }

    fun stopVideoRender() {
        try {
            val videoTrack = getVideoTrack()
            if (videoTrack != null) {
                videoRenderer?.visibility = VISIBLE
                videoTrack.removeSinkCatching(videoRenderer!!)
            } else {
                videoRenderer?.visibility = GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the two methods above, nothing is caught here, so a null renderer throws to the
     * caller.
     */
    fun release() {
        val videoTrack = getVideoTrack()
        videoTrack?.removeSinkCatching(videoRenderer!!)
        videoRenderer!!.release()
    }

    /**
     * Screen share wins only when flagged and present. For example, isScreenShare true with no
     * screenShareTrack falls through to the camera track, and that track is used only if
     * videoEnabled is true.
     */
    private fun getVideoTrack(): VideoStreamTrack? {
        if (isScreenShare && participant?.screenShareTrack != null) {
            return participant?.screenShareTrack
        } else if (participant?.videoEnabled == true && participant?.videoTrack != null) {
            return participant?.videoTrack
        }
        return null
    }

    // Failures while attaching or detaching the sink are ignored.
    private fun VideoStreamTrack.addSinkCatching(sink: VideoSink) {
        runCatching { addSink(sink) }
    }

    private fun VideoStreamTrack.removeSinkCatching(sink: VideoSink) {
        runCatching { removeSink(sink) }
    }
}
