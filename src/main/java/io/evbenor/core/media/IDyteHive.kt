package io.evbenor.core.media

import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.webrtc.MediaStreamTrack
import kotlinx.coroutines.flow.Flow

/**
 * The SFU utils of the socket-service (Hive) media path, implemented by [DyteHive]; used by
 * HiveController. Producers are named by `ProducerType.toString()`.
 */
internal interface IDyteHive : IDyteSFUUtils {
    /** Producer id to the id of its consumer here. */
    val producerIdToConsumerIdMap: MutableMap<String, String>

    /** Consumers by consumer id. */
    val consumers: Map<String, HiveConsumer>

    val sfuSocketHandler: HiveSFUSocketHandler

    /** Emits `rejoin` and `reconnect_transport`. */
    val observerFlow: Flow<HiveEmitData>

    fun init()

    /**
     * Creates the send and receive transports; null [iceServers] fetches them from the API.
     */
    suspend fun setupTransports(iceServers: List<IceServerData>? = null)

    /**
     * Unlike the room-node side, [model] is nullable here.
     */
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>)

    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>)

    /**
     * [id] is a consumer id, the key of [consumers]; handleResumeConsumer takes the same.
     */
    fun handlePauseConsumer(id: String)

    fun handleResumeConsumer(id: String)

    /**
     * [type] is a ProducerType's toString(), such as "CAM" or "SCREENSHARE_VIDEO"; resumeProducer
     * and removeProducer take the same form.
     */
    suspend fun pauseProducer(type: String)

    suspend fun resumeProducer(type: String)

    fun removeProducer(type: String, stopTracks: Boolean?)

    suspend fun stopAllProducers()

    suspend fun resetVideoProducers(videoTrack: MediaStreamTrack?, screenShareTrack: MediaStreamTrack?)

    suspend fun pauseCam()

    suspend fun resumeCam()

    suspend fun pauseMic()

    suspend fun resumeMic()

    suspend fun replaceTrack(type: String, track: MediaStreamTrack)

    fun disableCam()

    fun disableMic()

    fun disableScreenShare()

    suspend fun consumePeer(producingPeerId: String)

    suspend fun handleNewConsumer(hiveConsumerOptions: HiveConsumerOptions)

    /**
     * [force] defaults to null, not false; closeConsumers applies one value to every id.
     */
    suspend fun closeConsumer(consumerId: String, force: Boolean? = null)

    suspend fun closeConsumers(consumerIds: List<String>, force: Boolean? = null)

    /** Closes the consumers of [peerId], or all of them when it is null. */
    suspend fun cleanupConsumers(peerId: String?)

    suspend fun shareCam(videoTrack: MediaStreamTrack?)

    suspend fun shareScreen(videoTrack: MediaStreamTrack?, audioTrack: MediaStreamTrack?)

    suspend fun shareMic(audioTrack: MediaStreamTrack?)

    fun switchCamera(deviceId: String?)

    suspend fun produceMedia()
}
