package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.WebSocketConnectionState

/**
 * Handles state updates to socket connection
 */
fun interface SocketServiceConnectionStateListener {
    /**
     * Called when the state of the connection is updated
     */
    fun onConnectionStateChanged(newState: WebSocketConnectionState)
}
