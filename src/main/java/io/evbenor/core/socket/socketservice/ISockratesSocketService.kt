package io.evbenor.core.socket.socketservice

/**
 * The socket service: protobuf payloads keyed by integer event ids, sent fire-and-forget or as a
 * request that waits for the reply with the same message id, plus event and connection listeners.
 */
interface ISockratesSocketService {
    /**
     * Must follow refreshUrl, which only rebuilds the client for the new peer id.
     */
    suspend fun connect()

    suspend fun disconnect()

    /**
     * Drops every listener and the client state without disconnecting.
     */
    fun clear()

    /**
     * A null [messageId] sends a generated one.
     */
    suspend fun send(roomEvent: Int, protoEncodedData: ByteArray?, messageId: String? = null)

    /**
     * Returns the reply's payload, or null when the request failed; throws
     * [ResponseTimeoutException] when no reply came in time.
     */
    suspend fun requestResponse(event: Int, payload: ByteArray?, messageId: String? = null): ByteArray?

    fun subscribe(event: Int, listener: SocketServiceEventListener)

    /**
     * Keyed by event id like subscribe, so each id a listener was subscribed to needs its own
     * call.
     */
    fun unsubscribe(event: Int, listener: SocketServiceEventListener)

    /**
     * Connection listeners are kept apart from event subscriptions; clear drops both.
     */
    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)

    fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener)

    /**
     * Rebuilds the client for a new peer id; [connect] must follow.
     */
    fun refreshUrl(peerId: String)
}
