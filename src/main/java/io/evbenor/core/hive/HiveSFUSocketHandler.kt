package io.evbenor.core.hive

import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.RenegotiateRequest
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.KickPeerRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerCloseResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest

/**
 * The SFU requests of the socket-service media path: each goes to the socket service under its
 * [MediaEvent] id with its protobuf request. Requests whose reply DyteHive reads wait for it
 * (requestResponse); the others are sent without waiting.
 */
internal class HiveSFUSocketHandler(private val socketService: ISockratesSocketService) {
    /** Sends the answer to the SFU's offer for a receive transport. */
    suspend fun renegotiateSessionDescription(req: RenegotiateRequest) {
        // Sent without waiting, so the caller never learns whether the SFU accepted the answer.
        socketService.send(MediaEvent.RENEGOTIATE_SESSION_DESCRIPTION.id, RenegotiateRequest.ADAPTER.encode(req))
    }

    /** Null when the request failed. */
    suspend fun closeProducer(req: ProducerCloseRequest): ProducerCloseResponse? =
        socketService.requestResponse(MediaEvent.CLOSE_PRODUCER.id, ProducerCloseRequest.ADAPTER.encode(req))
            ?.let { ProducerCloseResponse.ADAPTER.decode(it) }

    /**
     * Sent without waiting for a reply. The new producer state is not confirmed here.
     */
    suspend fun toggleProducer(req: ProducerToggleRequest) {
        socketService.send(MediaEvent.TOGGLE_PRODUCER.id, ProducerToggleRequest.ADAPTER.encode(req))
    }

    /**
     * Sent without waiting for a reply. The new consumer state is not confirmed here.
     */
    suspend fun toggleConsumer(req: ConsumerToggleRequest) {
        socketService.send(MediaEvent.TOGGLE_CONSUMER.id, ConsumerToggleRequest.ADAPTER.encode(req))
    }

    /**
     * Sent without waiting for a reply. Unlike closeProducer, no close response is returned.
     */
    suspend fun closeConsumer(req: ConsumerCloseRequest) {
        socketService.send(MediaEvent.CLOSE_CONSUMER.id, ConsumerCloseRequest.ADAPTER.encode(req))
    }

    /** Null when the request failed. */
    suspend fun leaveRoom(req: PeerLeaveRequest): PeerLeaveResponse? =
        socketService.requestResponse(MediaEvent.LEAVE_ROOM.id, PeerLeaveRequest.ADAPTER.encode(req))
            ?.let { PeerLeaveResponse.ADAPTER.decode(it) }

    /** Throws when the request failed. */
    suspend fun consume(req: ConsumePeerRequest): ConsumePeerResponse =
        ConsumePeerResponse.ADAPTER.decode(
            socketService.requestResponse(MediaEvent.CONSUME.id, ConsumePeerRequest.ADAPTER.encode(req))!!
        )

    /** Throws when the request failed. */
    suspend fun produce(req: ProducerCreateRequest): ProducerCreateResponse =
        ProducerCreateResponse.ADAPTER.decode(
            socketService.requestResponse(MediaEvent.PRODUCE.id, ProducerCreateRequest.ADAPTER.encode(req))!!
        )

    /** Throws when the request failed. */
    suspend fun createTransport(req: CreateTransportRequest): CreateTransportResponse =
        CreateTransportResponse.ADAPTER.decode(
            socketService.requestResponse(MediaEvent.CREATE_WEBRTC_TRANSPORT.id, CreateTransportRequest.ADAPTER.encode(req))!!
        )

    /** True when the SFU answered. */
    suspend fun kickPeer(peerId: String): Boolean =
        socketService.requestResponse(MediaEvent.KICK_PEER.id, KickPeerRequest.ADAPTER.encode(KickPeerRequest(peer_id = peerId))) != null

    /** True when the SFU answered. */
    suspend fun kickAll(): Boolean =
        socketService.requestResponse(MediaEvent.KICK_ALL.id, null) != null
}
