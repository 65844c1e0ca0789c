// Stand-in for the maker's socket.io client wrapper: a socket of the served
// io.socket:socket.io-client, with handlers that take kotlinx JSON.
package io.evbenor.socketio

import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/**
 * A room-node socket. Handlers run on the socket.io event thread.
 */
class SocketClient internal constructor(private val socket: Socket) {
    /** The connection manager, for its events ("reconnect", "reconnect_attempt", ...). */
    val io: Manager = Manager(socket.io())

    val connected: Boolean
        get() = socket.connected()

    fun connect() {
        Logger.debug("SocketClient::connect")
        socket.connect()
    }

    fun disconnect() {
        Logger.debug("SocketClient::disconnect")
        socket.disconnect()
    }

    /**
     * Emits [event] with [args]. One array argument of the shape `[data: String, ack: Function1]`
     * sends `data` and calls `ack` with the server's ack arguments as an `ArrayList<JsonElement>`,
     * or null when the ack has none.
     */
    fun emit(event: String, vararg args: Any?) {
        Logger.debug("SocketClient::emit::$event")
        val parts = args.singleOrNull() as? Array<*>
        val data = parts?.getOrNull(0)
        val ack = parts?.getOrNull(1)
        if (parts?.size == 2 && data is String && ack is Function1<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val onAck = ack as (ArrayList<JsonElement>?) -> Unit
            socket.emit(event, arrayOf(data), Ack { ackArgs ->
                onAck(if (ackArgs.isEmpty()) null else ackArgs.mapTo(ArrayList()) { it.toJsonElement() })
            })
        } else {
            socket.emit(event, *args)
        }
    }

    /** Calls [handler] with the first argument of each [event]. */
    fun on(event: String, handler: (Any?) -> Unit) {
        socket.onFirstArg(event, handler)
    }

    /**
     * Calls [handler] with the arguments of each [event] as JSON, and, when the server asked for
     * an ack, a function that sends the ack with one value.
     */
    fun onEvent(event: String, handler: (response: List<JsonElement>, onDone: ((Any?) -> Unit)?) -> Unit) {
        socket.on(event) { args ->
            val ack = args.lastOrNull() as? Ack
            val data = if (ack == null) args.asList() else args.asList().dropLast(1)
            handler(data.map { it.toJsonElement() }, ack?.let { { result: Any? -> it.call(result) } })
        }
    }
}

/**
 * The connection manager of a [SocketClient].
 */
class Manager internal constructor(private val manager: io.socket.client.Manager) {
    /** Calls [handler] with the first argument of each [event]. */
    fun on(event: String, handler: (Any?) -> Unit) {
        manager.onFirstArg(event, handler)
    }
}

private fun Emitter.onFirstArg(event: String, handler: (Any?) -> Unit) {
    on(event) { args -> handler(args.firstOrNull()) }
}

/** A socket.io argument (org.json value, String, Number, Boolean or null) as kotlinx JSON. */
private fun Any?.toJsonElement(): JsonElement = when (this) {
    null, JSONObject.NULL -> JsonNull
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is JSONObject, is JSONArray -> Json.parseToJsonElement(toString())
    else -> JsonPrimitive(toString())
}
