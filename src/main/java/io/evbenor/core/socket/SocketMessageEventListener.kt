package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

/**
 * Receives the room-node messages of the type it was registered for.
 */
interface SocketMessageEventListener {
    /**
     * Suspending here holds back the later listeners of the same type.
     */
    suspend fun onMessageEvent(event: InboundMeetingEvent)
}
