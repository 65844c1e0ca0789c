package io.evbenor.core.media

import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack

/**
 * The media side of a meeting as the controllers use it, whichever SFU carries it: self audio,
 * video and screen share, and the cleanups on leave. [IDyteHive] is the socket-service (Hive)
 * side, [IDyteMediaSoupUtils] the room-node side.
 */
internal interface IDyteSFUUtils {
    /**
     * The local audio and video tracks; either is null until it has been created.
     */
    val selfTrack: Pair<AudioStreamTrack?, VideoStreamTrack?>

    /**
     * Returns whether it was done; DyteMediaSoupUtils returns true on every path.
     */
    suspend fun muteSelfAudio(): Boolean

    suspend fun unmuteSelfAudio(): Boolean

    suspend fun muteSelfVideo(): Boolean

    suspend fun unmuteSelfVideo(): Boolean

    fun startShareScreen()

    suspend fun stopShareScreen()

    /**
     * Leaves the media side; DyteMediaSoupUtils clears consumers, then producers, then the
     * transport.
     */
    suspend fun leaveCall()

    suspend fun refreshTracks()

    suspend fun cleanupConsumers()

    suspend fun cleanupProducers(reason: String? = null)

    suspend fun cleanupTransport()
}
