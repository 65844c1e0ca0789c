// Stand-in for the maker's WebRTC library: a stream of tracks. No real media.
package io.evbenor.webrtc

/**
 * A stream over the engine's [io.webrtc.MediaStream], holding the tracks added to it.
 */
class MediaStream(private val androidStream: io.webrtc.MediaStream) {
    val id: String get() = androidStream.label

    internal val tracks = mutableListOf<MediaStreamTrack>()

    fun addTrack(track: MediaStreamTrack) {
        tracks.add(track)
    }

    /** Ends every track of the stream and lets go of them. */
    fun release() {
        tracks.forEach { it.stop() }
        tracks.clear()
    }
}

val MediaStream.audioTracks: List<AudioStreamTrack> get() = tracks.filterIsInstance<AudioStreamTrack>()

val MediaStream.videoTracks: List<VideoStreamTrack> get() = tracks.filterIsInstance<VideoStreamTrack>()

/** Whether a track is audio or video. */
enum class MediaStreamTrackKind { Audio, Video }

/** A track's state: [Live] until it is stopped, then [Ended]. */
sealed class MediaStreamTrackState {
    data object Live : MediaStreamTrackState()

    data object Ended : MediaStreamTrackState()
}

val MediaStreamTrack.readyState: MediaStreamTrackState
    get() = if (isEnded) MediaStreamTrackState.Ended else MediaStreamTrackState.Live
