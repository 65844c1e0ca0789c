package io.evbenor.core.media

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Access User Media.
 */
interface DyteUserMedia {
    /**
     * Gets Audio/Video user media for audio/video track creation
     * @param streamConstraints Configure the [MediaStreamConstraints] of the media stream
     * @return [MediaStream]
     */
    suspend fun getUserMedia(streamConstraints: (MediaStreamConstraintsBuilder.() -> Unit) = {}): MediaStream

    /**
     * Gets Display media i.e. Screen share
     * @param gotScreenShareStreamCallback Callback called when screen is shared
     * @param selfController the self events emitter (SelfController), told when screen share
     * cannot start
     */
    fun getDisplayMedia(
        gotScreenShareStreamCallback: (MediaStream) -> Unit,
        selfController: EventEmitter<DyteSelfEventsListener>,
    )

    /**
     * Cleans up resources created in [getDisplayMedia]
     */
    fun cleanupDisplay()

    /**
     * The companion forwards every call to the platform implementation, so callers can use
     * DyteUserMedia directly without an instance.
     */
    companion object : DyteUserMedia {
        private val delegate = io.evbenor.core.media.getUserMedia()
        var ssVideoTrackAvailable = false
        // Has no replay or buffer: emit waits until current collectors receive a value, and a
        // value emitted with no collector is dropped.
        val observer = MutableSharedFlow<String>()
        override suspend fun getUserMedia(streamConstraints: (MediaStreamConstraintsBuilder.() -> Unit)) =
            delegate.getUserMedia(streamConstraints)

        override fun getDisplayMedia(
            gotScreenShareStreamCallback: (MediaStream) -> Unit,
            selfController: EventEmitter<DyteSelfEventsListener>
        ) =
            delegate.getDisplayMedia(gotScreenShareStreamCallback, selfController)

        override fun cleanupDisplay() = delegate.cleanupDisplay()
    }
}
