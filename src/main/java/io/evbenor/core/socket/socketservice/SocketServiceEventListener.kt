package io.evbenor.core.socket.socketservice

/**
 * Receives the socket-service messages of the event ids it subscribed to. Implementers override
 * [onEvent], or [onNewEvent] when they do not need the message id.
 */
interface SocketServiceEventListener {
    /**
     * The default drops the message id; an implementer that overrides this never reaches
     * onNewEvent unless it calls it.
     */
    fun onEvent(event: Int, eventId: String?, payload: ByteArray?) = onNewEvent(event, payload)

    fun onNewEvent(event: Int, payload: ByteArray?) {}
}
