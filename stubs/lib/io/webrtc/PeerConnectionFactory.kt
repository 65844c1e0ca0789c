// Stand-in for the WebRTC engine: the factory of sources, tracks and streams, and what it makes.
// No real media: sources capture nothing and tracks carry only the frames handed to them.
package io.webrtc

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Makes the engine's audio and video sources, their tracks and local streams.
 */
class PeerConnectionFactory {
    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id, source)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id, source)

    fun createLocalMediaStream(label: String): MediaStream = MediaStream(label)
}

/**
 * String constraints for a source, in two lists: those that must hold and those that may.
 */
class MediaConstraints {
    val mandatory = mutableListOf<KeyValuePair>()
    val optional = mutableListOf<KeyValuePair>()

    data class KeyValuePair(val key: String, val value: String)
}

/** An audio source made with [constraints]; this stand-in records no sound. */
class AudioSource(val constraints: MediaConstraints)

/** An audio track on [source] (null for a received track). */
class AudioTrack(val id: String, val source: AudioSource?)

/**
 * A video source. A capturer hands it frames through the [VideoProcessor] set on it, which passes
 * them on to the sink the source gives it: every [VideoTrack] made from this source.
 */
class VideoSource(val isScreencast: Boolean) {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()
    private var processor: VideoProcessor? = null

    fun setVideoProcessor(processor: VideoProcessor?) {
        this.processor = processor
        // Unlike WebRTC's VideoSource, a processor replaced here is not given setSink(null), so it
        // keeps its sink to the tracks.
        processor?.setSink { frame -> tracks.forEach { it.onFrame(frame) } }
    }

    /** A frame from the capturer: to the processor when one is set, else straight to the tracks. */
    fun onFrameCaptured(frame: VideoFrame) {
        processor?.onFrameCaptured(frame) ?: tracks.forEach { it.onFrame(frame) }
    }
}

/**
 * A video track on [source]: it keeps its sinks and hands each of them the frames it is given.
 */
class VideoTrack(val id: String, source: VideoSource) : VideoSink {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    init {
        source.tracks.add(this)
    }

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    override fun onFrame(frame: VideoFrame) {
        sinks.forEach { it.onFrame(frame) }
    }
}

/** A local stream the engine knows by [label]. */
class MediaStream(val label: String)
