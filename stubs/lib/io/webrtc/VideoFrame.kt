// Stand-in for the WebRTC engine: video frames, their buffers and the hooks that pass them on.
// No real media: there is no GL here, so texture pixels are never read.
package io.webrtc

import android.graphics.Matrix
import android.os.Handler

/**
 * One video frame: its pixels in [buffer], its [rotation] in degrees and its time in nanoseconds.
 */
class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    /** Frame pixels of a given size. */
    interface Buffer {
        val width: Int
        val height: Int

        fun toI420(): I420Buffer
    }

    /** Pixels in planar YUV 4:2:0; this stand-in keeps only their size. */
    class I420Buffer(override val width: Int, override val height: Int) : Buffer {
        override fun toI420(): I420Buffer = this
    }

    /** Pixels held in a GL texture. */
    interface TextureBuffer : Buffer {
        enum class Type { RGB }
    }
}

/** Receives video frames. */
fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/**
 * Sits between a capturer and its [VideoSource]: gets each captured frame and passes it, changed
 * or not, to the sink the source sets.
 */
interface VideoProcessor {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()

    fun onFrameCaptured(frame: VideoFrame)

    fun setSink(sink: VideoSink?)
}

/**
 * Converts texture frames to I420. Without GL it cannot read the texture, so the result has only
 * the texture's size.
 */
class YuvConverter {
    fun convert(buffer: VideoFrame.TextureBuffer): VideoFrame.I420Buffer =
        VideoFrame.I420Buffer(buffer.width, buffer.height)
}

/**
 * A texture frame: texture [id] of [type] with its [transformMatrix], used on [toI420Handler]'s
 * thread; [releaseCallback] runs when the frame is no longer needed.
 */
class TextureBufferImpl(
    override val width: Int,
    override val height: Int,
    val type: VideoFrame.TextureBuffer.Type,
    val id: Int,
    val transformMatrix: Matrix,
    val toI420Handler: Handler,
    private val yuvConverter: YuvConverter,
    val releaseCallback: Runnable?,
) : VideoFrame.TextureBuffer {
    /**
     * Converts on the calling thread, unlike WebRTC, which runs the conversion on toI420Handler's
     * thread.
     */
    override fun toI420(): VideoFrame.I420Buffer = yuvConverter.convert(this)
}

/** Helper around a capture surface; frames made for it are handled on [handler]'s thread. */
class SurfaceTextureHelper(val handler: Handler)
