package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The room's polls keyed by poll id (ON_POLLS and the reply to GET_POLLS).
 */
@Serializable
data class WebSocketPollsModel(
    val polls: Map<String, WebSocketPoll> = emptyMap(),
) : BasePayloadModel()
