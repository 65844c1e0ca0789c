/*
 * Serializable payload holding a list of chat messages; when the input omits messages, decoding
 * yields an empty list.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketChatMessagesModel(
    val messages: List<WebSocketChatMessage> = emptyList(),
) : BasePayloadModel()
