/*
 * Serializable payload carrying only a required id; decoding input that lacks id fails.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketConsumerClosedModel(
    val id: String
): BasePayloadModel()
