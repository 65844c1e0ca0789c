package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A room chat message. [type] is 0 for text ([message]), 1 for an image ([link]) and 2 for a file
 * ([link], [name], [size]); [time] is in seconds.
 */
@Serializable
data class WebSocketChatMessage(
    val type: Int,
    val userId: String,
    val displayName: String,
    val message: String? = null,
    val link: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val time: Long,
) : BasePayloadModel()
