// Stand-in for the maker's socket-service client: a small WebSocket client on OkHttp that carries
// message.v1.SocketMessage frames.
package io.evbenor.sockrates.client

import io.evbenor.sockrates.client.logger.ExternalLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import message.v1.SocketMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * WebSocket client for the socket service at [url]. Frames are binary `SocketMessage`s. A
 * [requestResponse] waits for the frame that carries its message id; every other incoming frame
 * goes to the listener given to [connect].
 */
class Sockrates(
    private val url: String,
    private val logger: ExternalLogger,
    private val config: SockratesConfiguration,
) {
    @Volatile
    private var listener: SockratesWSListener? = null

    /** The connection in use; null before [connect] and after [disconnect] or a close. */
    @Volatile
    private var connection: Connection? = null

    private val pendingRequests =
        ConcurrentHashMap<String, CompletableDeferred<SockratesResult<SocketMessage, RequestResponseFailureReason>>>()

    /**
     * Opens the WebSocket and returns once it is open (Success) or has failed (Failure with the
     * error). States go to [listener] as they change.
     */
    suspend fun connect(listener: SockratesWSListener): SockratesResult<Unit, Throwable> {
        this.listener = listener
        val conn = Connection()
        connection = conn
        notifyState(WebSocketConnectionState.Connecting)
        val client = if (config.shouldPingPong) {
            sharedClient.newBuilder().pingInterval(PING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build()
        } else {
            sharedClient
        }
        conn.webSocket = client.newWebSocket(Request.Builder().url(url).build(), conn)
        val error = conn.opened.await()
        return if (error == null) SockratesResult.Success(Unit) else SockratesResult.Failure(error)
    }

    /**
     * Closes the connection with code 1000 and reports `Disconnected(1000)` at once; later
     * callbacks of the closed socket are ignored.
     */
    fun disconnect() {
        val conn = connection ?: return
        connection = null
        if (conn.isOpen) conn.webSocket?.close(NORMAL_CLOSE, null) else conn.webSocket?.cancel()
        conn.opened.complete(IllegalStateException("Disconnected before the socket opened"))
        failPending(RequestResponseFailureReason.SocketNotConnected)
        notifyState(WebSocketConnectionState.Disconnected(NORMAL_CLOSE))
    }

    /** Sends a frame without waiting for a reply. */
    fun send(event: Int, messageId: String, payload: ByteArray?): SockratesResult<Unit, RequestResponseFailureReason> {
        val sent = openSocket()?.send(frame(event, messageId, payload)) ?: false
        return if (sent) {
            SockratesResult.Success(Unit)
        } else {
            SockratesResult.Failure(RequestResponseFailureReason.SocketNotConnected)
        }
    }

    /**
     * Sends a frame and suspends until the frame with the same message id arrives, or fails with
     * `ResponseTimeout` after [REQUEST_TIMEOUT_MILLIS].
     */
    suspend fun requestResponse(
        event: Int,
        messageId: String,
        payload: ByteArray?,
    ): SockratesResult<SocketMessage, RequestResponseFailureReason> {
        val socket = openSocket()
            ?: return SockratesResult.Failure(RequestResponseFailureReason.SocketNotConnected)
        val reply = CompletableDeferred<SockratesResult<SocketMessage, RequestResponseFailureReason>>()
        pendingRequests[messageId] = reply
        try {
            if (!socket.send(frame(event, messageId, payload))) {
                return SockratesResult.Failure(RequestResponseFailureReason.SocketNotConnected)
            }
            return withTimeoutOrNull(REQUEST_TIMEOUT_MILLIS) { reply.await() }
                ?: SockratesResult.Failure(RequestResponseFailureReason.ResponseTimeout(REQUEST_TIMEOUT_MILLIS))
        } finally {
            pendingRequests.remove(messageId, reply)
        }
    }

    /** Drops the listener and fails the waiting requests; the socket itself stays as it is. */
    fun clear() {
        listener = null
        failPending(RequestResponseFailureReason.Other("Client cleared"))
    }

    private fun openSocket(): WebSocket? = connection?.takeIf { it.isOpen }?.webSocket

    private fun frame(event: Int, messageId: String, payload: ByteArray?): ByteString =
        SocketMessage.ADAPTER.encode(SocketMessage(event = event, id = messageId, payload = payload?.toByteString()))
            .toByteString()

    private fun failPending(reason: RequestResponseFailureReason) {
        pendingRequests.values.forEach { it.complete(SockratesResult.Failure(reason)) }
        pendingRequests.clear()
    }

    private fun notifyState(state: WebSocketConnectionState) {
        logger.info("Sockrates::state::$state")
        listener?.onConnectionStateChanged(state)
    }

    /** One WebSocket connection; its callbacks count only while it is the current [connection]. */
    private inner class Connection : WebSocketListener() {
        /** Completed with null when open, or with the error when the connection fails. */
        val opened = CompletableDeferred<Throwable?>()

        @Volatile
        var webSocket: WebSocket? = null

        @Volatile
        var isOpen = false

        private val isCurrent get() = connection === this

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent) return
            this.webSocket = webSocket
            isOpen = true
            notifyState(WebSocketConnectionState.Connected)
            opened.complete(null)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!isCurrent) return
            val message = try {
                SocketMessage.ADAPTER.decode(bytes)
            } catch (e: java.io.IOException) {
                logger.warn("Sockrates::undecodable frame::${e.message}")
                return
            }
            val reply = message.id?.let { pendingRequests.remove(it) }
            if (reply != null) {
                reply.complete(SockratesResult.Success(message))
            } else {
                listener?.onMessage(message)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close frame.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent) return
            connection = null
            failPending(RequestResponseFailureReason.SocketNotConnected)
            notifyState(WebSocketConnectionState.Disconnected(code))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isCurrent) return
            connection = null
            logger.error("Sockrates::failure::${t.message}")
            failPending(RequestResponseFailureReason.SocketNotConnected)
            notifyState(if (isOpen) WebSocketConnectionState.Disconnected(ABNORMAL_CLOSE) else WebSocketConnectionState.ConnectFailed)
            opened.complete(t)
        }
    }

    private companion object {
        const val NORMAL_CLOSE = 1000

        /** Reported when the connection drops without a close frame. */
        const val ABNORMAL_CLOSE = 1006

        const val REQUEST_TIMEOUT_MILLIS = 10_000L

        const val PING_INTERVAL_MILLIS = 15_000L

        /** Built on first use, so that the JVM's trust store and hosts settings apply. */
        val sharedClient: OkHttpClient by lazy { OkHttpClient() }
    }
}
