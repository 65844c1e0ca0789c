/*
 * Forwards each connection state change from the socket service into the controller's
 * sockratesSocketServiceConnectionState flow.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.socketservice.SocketServiceConnectionStateListener
import io.evbenor.sockrates.client.WebSocketConnectionState

import kotlinx.coroutines.launch

internal class SocketConnectionStateListener(private val controller: Controller) :
    SocketServiceConnectionStateListener {
    override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
        // emit is a suspend call, so it runs in a coroutine launched on the controller's
        // serialScope and this callback returns without waiting.
        controller.serialScope.launch {
            controller.sockratesSocketServiceConnectionState.emit(newState)
        }
    }
}
