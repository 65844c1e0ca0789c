package io.evbenor.core.socket

/**
 * Receives the room-node socket's connection changes.
 */
fun interface SocketConnectionEventListener {
    /**
     * Runs on the thread that submits the event, and each listener is called in turn.
     */
    fun onConnectionEvent(event: SocketConnectionEvent)
}
