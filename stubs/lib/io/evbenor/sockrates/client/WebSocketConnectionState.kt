// Stand-in for the maker's socket-service client: its connection states.
package io.evbenor.sockrates.client

/**
 * Connection states reported to [SockratesWSListener.onConnectionStateChanged].
 */
sealed class WebSocketConnectionState {
    data object Connecting : WebSocketConnectionState()

    data object Connected : WebSocketConnectionState()

    /** The connection could not be opened. */
    data object ConnectFailed : WebSocketConnectionState()

    /** The connection closed with the WebSocket close [code]: 1000 is a normal close. */
    data class Disconnected(val code: Int) : WebSocketConnectionState()
}
