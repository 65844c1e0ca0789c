package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

/**
 * Turns the text of a room-node message (a push or a request reply) into its type and payload
 * model.
 */
interface ISocketMessageResponseParser {
    /**
     * The socket implementation throws on text that is not a JSON object.
     */
    fun parseResponse(response: String): InboundMeetingEvent
}
