// Stand-in for the maker's SFU media client: a producer, sending one track. No real media.
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.media.utils.sdp.ParsedSdp
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * What to produce: [track] of [stream], sent with [encodings] and [codecOptions]. With
 * [stopTracks] closing the producer stops its track; [disableTrackOnPause] and [zeroRtpOnPause]
 * change nothing here. [appData] is the caller's, e.g. `screenShare`.
 */
class HiveProducerOptions(
    val track: MediaStreamTrack,
    val stream: MediaStream,
    val encodings: List<CommonRtpEncodingParameters>?,
    val codecOptions: HiveCodecOptions,
    val stopTracks: Boolean,
    val disableTrackOnPause: Boolean?,
    val zeroRtpOnPause: Boolean?,
    val appData: Map<String, Any?>?,
)

/**
 * A producer the server knows by [id], sending [track] over [transport]. Starts paused when its
 * track was disabled. [close] emits `close` on [observer] with the map `offerSdp` (the transport's
 * offer without this producer), `callback` (takes the server's answer) and `reason`.
 */
class HiveProducer internal constructor(
    val id: String,
    private val options: HiveProducerOptions,
    internal val section: ParsedSdp.Media,
    private val transport: HiveTransport,
) {
    var track: MediaStreamTrack = options.track
        private set
    val kind get() = track.kind
    val appData: Map<String, Any?> = options.appData ?: emptyMap()
    var paused = !options.track.enabled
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

    suspend fun replaceTrack(track: MediaStreamTrack) {
        this.track = track
    }

    suspend fun close(reason: String?) {
        if (closed) return
        closed = true
        if (options.stopTracks) track.stop()
        // There is no peer connection to apply the server's answer to.
        val callback: suspend (SessionDescription) -> Any = { answer -> answer }
        events.emit(
            HiveEmitData("close", mapOf("offerSdp" to transport.offer(), "callback" to callback, "reason" to reason)),
        )
    }

    /** Marks the producer closed along with its transport; no event is emitted. */
    internal fun transportClosed() {
        closed = true
    }
}
