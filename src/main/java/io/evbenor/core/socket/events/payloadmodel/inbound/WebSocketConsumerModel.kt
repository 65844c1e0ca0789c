package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A consumer the room node created for this client (NEW_CONSUMER); [kind] is "audio" or "video".
 */
@Serializable
data class WebSocketConsumerModel(
    val id: String,
    val kind: String,
    val appData: ConsumerAppData = ConsumerAppData(),
) : BasePayloadModel()
