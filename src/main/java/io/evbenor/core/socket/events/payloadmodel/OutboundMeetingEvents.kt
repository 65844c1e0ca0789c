package io.evbenor.core.socket.events.payloadmodel

/**
 * Socket.io event names the client emits on; every room-node request travels as [SEND_MESSAGE].
 */
enum class OutboundMeetingEvents(val eventName: String) {
    /**
     * The request's type travels inside the emitted payload, not in this event name.
     */
    SEND_MESSAGE("send_message"),
}
