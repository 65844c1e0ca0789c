package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A consumer the room node created for this client (NEW_CONSUMER) of a producer of peer [peerId];
 * [kind] is "audio" or "video".
 */
@Serializable
data class WebSocketConsumerModel(
    val id: String,
    val kind: String,
    val peerId: String = "",
    val appData: ConsumerAppData = ConsumerAppData(),
) : BasePayloadModel()
