// Stand-in for the maker's socket-service client: the callbacks it reports to.
package io.evbenor.sockrates.client

import message.v1.SocketMessage

/**
 * Receives the frames that are not replies to a pending request, and the connection states.
 * Called on the WebSocket's reader thread.
 */
interface SockratesWSListener {
    fun onMessage(message: SocketMessage)

    fun onConnectionStateChanged(newState: WebSocketConnectionState)
}
