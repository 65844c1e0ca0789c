// Stand-in for the maker's SFU media client: a consumer, receiving one track. No real media.
package io.evbenor.media.hive

import io.evbenor.media.utils.sdp.ParsedSdp
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** What to consume: producer [producerId] of peer [peerId], and the caller's [appData]. */
class HiveConsumerOptions(
    val transportId: String?,
    val producerId: String,
    val paused: Boolean?,
    val peerId: String,
    val kind: MediaStreamTrackKind,
    val appData: Map<String, Any?>?,
)

/** The server's consumer [consumerId] for a track: the track's ids, kind and state. */
data class HiveConsumerStateObject(
    val consumerId: String,
    val trackId: String,
    val streamId: String,
    val screenShare: Boolean,
    val paused: Boolean,
    val kind: MediaStreamTrackKind,
)

/** A consumer that could not be made; [HiveTransport.retryFailedConsumerCreationTasks] runs its task again. */
class HiveConsumerCreationTaskException internal constructor(
    internal val task: suspend () -> HiveConsumer,
    cause: Throwable,
) : Exception("Consumer creation failed: ${cause.message}", cause)

/**
 * Consumer [id], receiving [track] of producer [producerId] of peer [peerId]. [close] ends the
 * track and emits `close` (data: the reason) on [observer].
 */
class HiveConsumer internal constructor(
    val id: String,
    val producerId: String,
    val peerId: String,
    val track: MediaStreamTrack,
    val appData: Map<String, Any?>?,
    paused: Boolean,
    internal val section: ParsedSdp.Media,
) {
    val kind: MediaStreamTrackKind get() = track.kind
    var paused = paused
        private set
    var closed = false
        private set

    private val events = MutableSharedFlow<HiveEmitData>()
    val observer: Flow<HiveEmitData> get() = events

    suspend fun pause() {
        paused = true
    }

    suspend fun resume() {
        paused = false
    }

    suspend fun close(reason: String) {
        if (closed) return
        transportClosed()
        events.emit(HiveEmitData("close", reason))
    }

    /** Marks the consumer closed and ends its track, along with its transport; no event is emitted. */
    internal fun transportClosed() {
        closed = true
        track.stop()
    }
}
