package io.evbenor.core.socket

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The room-node socket: requests that wait for the node's reply, fire-and-forget sends, and
 * listeners for connection changes and for pushed message types.
 */
interface IRoomNodeSocketService {
    /**
     * Connection progress is reported only through listeners added with addConnectionListener.
     */
    suspend fun connect()

    /**
     * Sends a request and returns the reply text.
     */
    suspend fun sendMessage(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?): String

    /**
     * Sends a request and returns the reply's payload model, cast to [T].
     */
    suspend fun <T> sendMessageParsed(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?): T

    /**
     * Sends a request and returns the reply text, or a failure when there is none.
     */
    suspend fun sendPacket(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?,
    ): Result<String, DyteError>

    /**
     * Sends without waiting for a reply, so the caller gets no sign of whether the node handled
     * it.
     */
    suspend fun sendMessageAsync(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?)

    /**
     * Sends an already built envelope and returns the reply text.
     */
    suspend fun sendMessageSyncGeneric(payload: JsonObject): String

    /**
     * Listeners receive connection changes submitted after they are added; earlier states are not
     * replayed.
     */
    fun addConnectionListener(listener: SocketConnectionEventListener)

    fun removeConnectionListener(listener: SocketConnectionEventListener)

    /**
     * A listener gets only messages of [event], so register it once for each type it handles.
     */
    fun addMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener)

    fun removeMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener)

    fun clear()

    /**
     * Rebuilds the socket for a new peer id; [connect] must follow.
     */
    fun refreshUrl(peerId: String)

    fun disconnect()
}
