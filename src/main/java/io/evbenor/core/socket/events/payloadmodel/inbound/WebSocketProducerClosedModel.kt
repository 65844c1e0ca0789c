package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The id of a producer of this client that the room node closed.
 */
@Serializable
data class WebSocketProducerClosedModel(
    val id: String,
) : BasePayloadModel()
