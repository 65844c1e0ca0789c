// Stand-in for the maker's SFU media client: a send or receive transport. No real media: it
// writes stand-in SDP for its producers and consumers and does its signalling as events on
// [HiveTransport.observer], waiting for the handler's "return..." replies on externalObserver.
package io.evbenor.media.hive

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.sdp.ParsedSdp
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import io.webrtc.AudioTrack
import io.webrtc.VideoSource
import io.webrtc.VideoTrack
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A transport in one [direction]. Its requests, one at a time, are events on [observer]:
 * - `connect` (offer) → `returnConnect` (answer);
 * - `produce` (map `offer`, `kind`, `paused`, `appData`) → `returnProduce` (map `answer`,
 *   `producerId`);
 * - `consume` (map `producerId`, `producingPeerId`) → `returnConsume` ([HiveConsumerStateObject]);
 * - `consumePeer` (peer id) → `returnConsumePeer` (map of producer id to
 *   [HiveConsumerStateObject]);
 * - `negotiate` (the offer for the received tracks) → `returnNegotiate` (answer), after consuming;
 * - `close`, on [close], with no reply.
 * A reply that does not come within [REPLY_TIMEOUT_MS] fails the request.
 */
class HiveTransport internal constructor(
    val direction: RtpTransceiverDirection,
    private val logger: IMediaClientLogger,
) {
    /** The server's id for this transport, set by the `connect` handler. */
    lateinit var serverId: String

    /** The server's id for this transport, or null before it is connected. */
    val id: String? get() = if (::serverId.isInitialized) serverId else null

    var closed = false
        private set
    private var connected = false

    private val events = MutableSharedFlow<HiveEmitData>()
    val observer: Flow<HiveEmitData> get() = events

    /** Where the handler emits its replies. */
    val externalObserver = MutableSharedFlow<HiveEmitData>()

    private val signalling = Mutex()
    private val producers = mutableListOf<HiveProducer>()
    private val consumers = mutableListOf<HiveConsumer>()
    private var sdpVersion = 0

    fun getConnected(): Boolean = connected && !closed

    /** Sets up the transport; the stand-in has no peer connection to set up. */
    fun init() {}

    suspend fun connect() {
        signalling.withLock { exchange(HiveEmitData("connect", offer()), "returnConnect") }
        connected = true
        logger.info("HiveTransport: $direction transport connected as $id")
    }

    suspend fun produce(options: HiveProducerOptions): HiveProducer = signalling.withLock {
        val section = ParsedSdp.Media(sdpType(options.track), "${options.stream.id} ${options.track.id}")
        val data = mapOf(
            "offer" to offer(section),
            "kind" to options.track.kind,
            "paused" to !options.track.enabled,
            "appData" to options.appData,
        )
        val reply = exchange(HiveEmitData("produce", data), "returnProduce") as Map<*, *>
        HiveProducer(reply["producerId"] as String, options, section, this).also {
            producers.add(it)
            logger.info("HiveTransport: producer ${it.id} created")
        }
    }

    suspend fun consume(options: HiveConsumerOptions): Deferred<HiveConsumer> = runTask {
        signalling.withLock {
            val data = mapOf("producerId" to options.producerId, "producingPeerId" to options.peerId)
            val state = exchange(HiveEmitData("consume", data), "returnConsume") as HiveConsumerStateObject
            addConsumers(options.peerId, mapOf(options.producerId to state), options.appData).single()
        }
    }

    /**
     * Consumes every producer of [producingPeerId], each consumer with [appData] besides its
     * `screenShare` flag. Throws if the request fails; a failed negotiation fails each result
     * with a [HiveConsumerCreationTaskException] that can be retried.
     */
    suspend fun consumePeer(
        producingPeerId: String,
        appData: Map<String, Any?>,
    ): List<CompletableDeferred<HiveConsumer>> = signalling.withLock {
        @Suppress("UNCHECKED_CAST")
        val states = exchange(HiveEmitData("consumePeer", producingPeerId), "returnConsumePeer")
            as Map<String, HiveConsumerStateObject>
        try {
            addConsumers(producingPeerId, states, appData).map { CompletableDeferred(it) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            states.map { (producerId, state) ->
                val task: suspend () -> HiveConsumer = {
                    signalling.withLock { addConsumers(producingPeerId, mapOf(producerId to state), appData).single() }
                }
                CompletableDeferred<HiveConsumer>().apply { completeExceptionally(HiveConsumerCreationTaskException(task, e)) }
            }
        }
    }

    /** Runs once more the task of each [HiveConsumerCreationTaskException] among [consumerCreationTasks]. */
    suspend fun retryFailedConsumerCreationTasks(consumerCreationTasks: List<Exception>): List<Deferred<HiveConsumer>> =
        consumerCreationTasks.filterIsInstance<HiveConsumerCreationTaskException>().map { runTask(it.task) }

    /** Answers a remote [offer]: the same media sections, received. */
    fun setRemoteOffer(offer: SessionDescription): SessionDescription {
        val media = SDPUtils.parse(offer.sdp).media.map { it.copy(msid = null) }
        return SessionDescription(SessionDescriptionType.Answer, SDPUtils.write(media, "recvonly", ++sdpVersion))
    }

    /** Closes the transport and, without events of their own, its producers and consumers. */
    suspend fun close() {
        if (closed) return
        closed = true
        producers.forEach { it.transportClosed() }
        consumers.forEach { it.transportClosed() }
        events.emit(HiveEmitData("close"))
        logger.info("HiveTransport: $direction transport $id closed")
    }

    /**
     * This transport's offer: a section for each open producer plus [added] when sending, or for
     * each open consumer when receiving (the offer the server would make for them).
     */
    internal fun offer(added: ParsedSdp.Media? = null): SessionDescription {
        val media = (producers.filter { !it.closed }.map { it.section } + listOfNotNull(added)) +
            consumers.filter { !it.closed }.map { it.section }
        return SessionDescription(SessionDescriptionType.Offer, SDPUtils.write(media, "sendonly", ++sdpVersion))
    }

    /** Makes a consumer for each producer id in [states] and negotiates their tracks. */
    private suspend fun addConsumers(
        peerId: String,
        states: Map<String, HiveConsumerStateObject>,
        appData: Map<String, Any?>?,
    ): List<HiveConsumer> {
        val added = states.map { (producerId, state) ->
            val track: MediaStreamTrack = if (state.kind == MediaStreamTrackKind.Video) {
                VideoStreamTrack(VideoTrack(state.trackId, VideoSource(false)), null)
            } else {
                AudioStreamTrack(AudioTrack(state.trackId, null), null)
            }
            val section = ParsedSdp.Media(sdpType(track), "${state.streamId} ${state.trackId}")
            val consumerAppData = (appData ?: emptyMap()) + ("screenShare" to state.screenShare)
            HiveConsumer(state.consumerId, producerId, peerId, track, consumerAppData, state.paused, section)
        }
        consumers.addAll(added)
        try {
            exchange(HiveEmitData("negotiate", offer()), "returnNegotiate")
        } catch (e: Exception) {
            consumers.removeAll(added)
            throw e
        }
        logger.info("HiveTransport: consumers ${added.map { it.id }} created for $peerId")
        return added
    }

    /** Runs [task] now; a failure gives a [HiveConsumerCreationTaskException] that can run it again. */
    private suspend fun runTask(task: suspend () -> HiveConsumer): CompletableDeferred<HiveConsumer> {
        val result = CompletableDeferred<HiveConsumer>()
        try {
            result.complete(task())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.warn("HiveTransport: consumer creation failed: ${e.message}")
            result.completeExceptionally(HiveConsumerCreationTaskException(task, e))
        }
        return result
    }

    /** Emits [request] once the handler listens, and returns the data of its [reply]. */
    private suspend fun exchange(request: HiveEmitData, reply: String): Any? = coroutineScope {
        val answer = async(start = CoroutineStart.UNDISPATCHED) {
            externalObserver.first { it.eventName == reply }
        }
        try {
            val got = withTimeoutOrNull(REPLY_TIMEOUT_MS) {
                events.subscriptionCount.first { it > 0 }
                logger.debug("HiveTransport: $direction emits ${request.eventName}")
                events.emit(request)
                answer.await()
            } ?: throw IllegalStateException("No $reply to ${request.eventName} on the $direction transport")
            got.data
        } finally {
            answer.cancel()
        }
    }

    private fun sdpType(track: MediaStreamTrack) = track.kind.name.lowercase()

    companion object {
        /** How long a request waits for the handler's reply. */
        const val REPLY_TIMEOUT_MS = 30_000L
    }
}
