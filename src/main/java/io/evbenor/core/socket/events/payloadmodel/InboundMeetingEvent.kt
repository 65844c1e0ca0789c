package io.evbenor.core.socket.events.payloadmodel

import io.evbenor.core.socket.events.InboundMeetingEventType

/**
 * A parsed room-node message: its type and its decoded payload, null for types without a payload
 * model.
 */
data class InboundMeetingEvent(
    val eventType: InboundMeetingEventType,
    val payload: BasePayloadModel?,
)
