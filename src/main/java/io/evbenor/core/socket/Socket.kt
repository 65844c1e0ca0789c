package io.evbenor.core.socket

import io.evbenor.socketio.IO
import io.evbenor.socketio.IOOptions
import io.evbenor.socketio.SocketClient
import io.evbenor.socketio.engine.asString
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class Socket(endpoint: String, config: SocketOptions? = null) {
    val socketIo: SocketClient = IO.socket(
        endpoint,
        IOOptions().apply {
            // Up to 100 attempts, 500 ms apart by default, before the client stops reconnecting.
            reconnectionAttempts = 100
            reconnectionDelay = 500L
        },
    )

    // Emits the event with an ack callback and suspends until the first ack value arrives.
    suspend fun emitAck(event: String, data: String): String {
        // Resumes exactly once; if no ack ever arrives the caller stays suspended. An empty or
        // null ack yields an empty string.
        return suspendCoroutine { continuation ->
            socketIo.emit(event, arrayOf(data, { ack: ArrayList<JsonElement>? ->
                continuation.resume(ack?.firstOrNull()?.asString() ?: "")
            }))
        }
    }

    /**
     * No ack callback is passed; the event is fire-and-forget.
     */
    fun emitAsync(event: String, data: String) {
        return socketIo.emit(event, data)
    }

    fun connect() {
        socketIo.connect()
    }

    fun disconnect() {
        socketIo.disconnect()
    }

    /**
     * Reflects the client's current state, which may change at any moment during reconnects.
     */
    fun isConnected() = socketIo.connected
}
