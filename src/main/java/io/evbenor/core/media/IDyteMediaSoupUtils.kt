package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.NewConsumerCallback
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel

/**
 * The SFU utils of the room-node media path, implemented by [DyteMediaSoupUtils]; used by
 * RoomNodeController, RoomNodeSocketService and SelfController.
 */
internal interface IDyteMediaSoupUtils : IDyteSFUUtils {
    /** Must run before any other call. */
    fun init(controllerContainer: IControllerContainer)

    /** The room node closed self producer [producerId] (PRODUCER_CLOSED). */
    suspend fun handleCloseProducer(producerId: String)

    /**
     * Takes the room node's router RTP capabilities; DyteMediaSoupUtils only logs them, having no
     * device to load.
     */
    suspend fun loadRouterRtpCapabilities(routerCapabilities: RouterCapabilitiesModel)

    /** Takes the room node's send transport [model] (CREATE_WEB_RTC_TRANSPORT) into use. */
    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)

    /** Takes the room node's receive transport [model] (CREATE_WEB_RTC_TRANSPORT) into use. */
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)

    /** A consumer of another peer's producer (NEW_CONSUMER); [callback] acknowledges it. */
    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, callback: NewConsumerCallback)

    /** The room node closed a consumer (CLOSE_CONSUMER). */
    fun handleCloseConsumer(webSocketConsumerClosedModel: WebSocketConsumerClosedModel)
}
