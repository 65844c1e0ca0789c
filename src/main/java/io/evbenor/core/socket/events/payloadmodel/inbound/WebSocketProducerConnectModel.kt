package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Reply to PRODUCE: the id the room node gave the new producer.
 */
@Serializable
data class WebSocketProducerConnectModel(
    val id: String,
) : BasePayloadModel()
