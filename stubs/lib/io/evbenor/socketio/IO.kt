// Stand-in for the maker's socket.io client wrapper: opens sockets through the served
// io.socket:socket.io-client.
package io.evbenor.socketio

import io.socket.engineio.client.transports.WebSocket
import java.net.URI

/**
 * Creates room-node socket.io clients.
 */
object IO {
    /**
     * Makes a client for [endpoint]; its query string is sent with the handshake as given. Each
     * client gets its own connection manager, so a new URL (e.g. a new peer id) is never served by
     * an older connection.
     */
    fun socket(endpoint: String, opts: IOOptions): SocketClient {
        val options = io.socket.client.IO.Options().apply {
            forceNew = true
            // A websocket from the start: now and then the upgrade from polling stalls against the
            // stand-in room node, and the requests sent meanwhile never arrive.
            transports = arrayOf(WebSocket.NAME)
            query = URI(endpoint).rawQuery
            reconnectionAttempts = opts.reconnectionAttempts
            reconnectionDelay = opts.reconnectionDelay
        }
        return SocketClient(io.socket.client.IO.socket(endpoint, options))
    }
}

/**
 * Reconnection settings; the defaults are the library's (unlimited attempts, 1 s apart).
 */
class IOOptions {
    var reconnectionAttempts: Int = Int.MAX_VALUE
    var reconnectionDelay: Long = 1000L
}
