package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A new or updated poll (ON_POLL).
 */
@Serializable
data class WebSocketPollModel(
    val poll: WebSocketPoll,
) : BasePayloadModel()
