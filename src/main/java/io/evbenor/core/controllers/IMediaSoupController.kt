/*
 * Handles transport, producer and consumer signalling for the media session by connecting send and
 * receive transports, producing tracks, registering new consumers, and reacting to producer pause,
 * resume and close by producer id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel

internal interface IMediaSoupController {
    val videoProduceId: String?
    val audioProduceId: String?

    suspend fun onProduce(
        transportId: String,
        kind: String,
        rtpParameters: String,
        appData: String?,
        isScreenshare: Boolean,
    ): String?

    suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String)

    suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String)

    suspend fun produceVideoIfNeeded()

    suspend fun sendDestroyVideoMessage(): Boolean?

    fun destroyCurrentVideo()

    fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel)

    /**
     * Can return null when no app data is known for the consumer, unlike getConsumerType, which
     * always returns a String.
     */
    fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData?

    fun getConsumerType(consumerId: String): String

    fun onProducerPause(producerId: String)

    fun onProducerResume(producerId: String)

    fun onProducerClose(producerId: String)

}
