package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.json.JsonElement

/**
 * A ROOM_MESSAGE: [payload] is the message's payload as sent, read by its keys ("type" and
 * "payload" for broadcasts, "roomMessageType" and "currentTab" for spotlight).
 */
data class WebSocketRoomMessage(
    val payload: JsonElement,
) : BasePayloadModel()
