/*
 * Serializable payload model holding one required string id; decoding fails if that key is
 * missing.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketConsumerResumedModel(
    val id:String
): BasePayloadModel()
