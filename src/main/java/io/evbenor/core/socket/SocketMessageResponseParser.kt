/*
 * Turns the text of one room-node message into an InboundMeetingEvent. parseResponse reads the
 * envelope's type string and payload element; parsePayload then picks a model for that type, and
 * decode runs it through the shared json instance. Nothing here catches errors, so malformed text
 * or a payload that does not fit its model throws to the caller.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.InboundMeetingEventType.*
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses room-node messages of the form `{"type": <InboundMeetingEventType.type>, "payload": {...}}`.
 * The type picks the payload model; a missing payload decodes as `{}`. Unknown types give
 * [InboundMeetingEventType.WEB_SOCKET_UNKNOWN] and types without a model a null payload.
 */
internal class SocketMessageResponseParser : ISocketMessageResponseParser {
    /**
     * With ignoreUnknownKeys, fields the room node sends but a model does not declare are skipped
     * instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun parseResponse(response: String): InboundMeetingEvent {
        // parseToJsonElement throws on text that is not JSON, and jsonObject throws when the top
        // level is valid JSON but not an object, such as an array.
        val message = json.parseToJsonElement(response).jsonObject
        // jsonPrimitive throws if "type" is an object or array; for a JSON string, content is its
        // text without quotes; a missing key gives null.
        val type = message["type"]?.jsonPrimitive?.content
        // Scans the enum entries in declaration order on every call, so if two entries share a
        // type string the earlier one is chosen.
        val eventType = InboundMeetingEventType.values().firstOrNull { it.type == type } ?: WEB_SOCKET_UNKNOWN
        // Only an absent key gets the empty object; an explicit "payload": null stays JsonNull and
        // is passed on unchanged.
        val payload = message["payload"] ?: JsonObject(emptyMap())
        return InboundMeetingEvent(eventType, parsePayload(eventType, payload))
    }

    /**
     * The when has no else branch, so any new InboundMeetingEventType entry fails compilation
     * until it is mapped here.
     */
    private fun parsePayload(eventType: InboundMeetingEventType, payload: JsonElement): BasePayloadModel? =
        when (eventType) {
            WEB_SOCKET_GET_ROOM_STATE -> decode(WebSocketRoomStateModel.serializer(), payload)
            WEB_SOCKET_GET_ROUTER_RTP_CAPABILITIES -> decode(RouterCapabilitiesModel.serializer(), payload)
            WEB_SOCKET_JOIN_ROOM -> decode(WebSocketJoinRoomModel.serializer(), payload)
            WEB_SOCKET_CREATE_WEB_RTC_TRANSPORT -> decode(WebRtcCreateTransportModel.serializer(), payload)
            WEB_SOCKET_PRODUCE -> decode(WebSocketProducerConnectModel.serializer(), payload)
            // The GET_ reply and the ON_ push share one model because both carry the same shape.
            WEB_SOCKET_GET_CHAT_MESSAGES, WEB_SOCKET_ON_CHAT_MESSAGES ->
                decode(WebSocketChatMessagesModel.serializer(), payload)
            WEB_SOCKET_GET_POLLS, WEB_SOCKET_ON_POLLS -> decode(WebSocketPollsModel.serializer(), payload)

            WEB_SOCKET_NEW_CONSUMER -> decode(WebSocketConsumerModel.serializer(), payload)
            WEB_SOCKET_CLOSE_CONSUMER -> decode(WebSocketConsumerClosedModel.serializer(), payload)
            WEB_SOCKET_PRODUCER_CLOSED -> decode(WebSocketProducerClosedModel.serializer(), payload)

            WEB_SOCKET_PEER_JOINED -> decode(WebSocketMeetingPeerUser.serializer(), payload)
            WEB_SOCKET_PEER_MUTED, WEB_SOCKET_PEER_UNMUTED -> decode(WebSocketPeerMuteModel.serializer(), payload)
            // Kept as raw JSON with no decoding, so any payload shape is accepted, including
            // JsonNull.
            WEB_SOCKET_ROOM_MESSAGE -> WebSocketRoomMessage(payload)

            WEB_SOCKET_ON_CHAT_MESSAGE -> decode(WebSocketChatMessage.serializer(), payload)
            WEB_SOCKET_ON_POLL -> decode(WebSocketPollModel.serializer(), payload)

            // Each of these types yields only a peer id; the model's name comes from PEER_LEFT,
            // but the stage and presenting events use the same shape.
            WEB_SOCKET_PEER_LEFT,
            WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED,
            WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN,
            WEB_SOCKET_PEER_STARTED_PRESENTING,
            WEB_SOCKET_PEER_STOPPED_PRESENTING,
            WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE,
            WEB_SOCKET_PEER_REMOVED_FROM_STAGE,
            WEB_SOCKET_PEER_ADDED_TO_STAGE -> decode(WebSocketPeerLeftModel.serializer(), payload)

            WEB_SOCKET_PLUGIN_ENABLED -> decode(WebSocketPluginEnabled.serializer(), payload)
            WEB_SOCKET_PLUGIN_DISABLED -> decode(WebSocketPluginDisabled.serializer(), payload)
            // jsonObject throws when the payload is not an object; a missing payload arrives here
            // as {} and gives an event with an empty object.
            WEB_SOCKET_PLUGIN_DATA, WEB_SOCKET_PLUGIN_EVENT -> WebSocketPluginEvent(payload.jsonObject)

            // These types yield a null payload, so their listeners get only the event type.
            WEB_SOCKET_KICKED,
            WEB_SOCKET_MUTE_ALL_AUDIO,
            WEB_SOCKET_MUTE_ALL_VIDEO,
            WEB_SOCKET_DISABLE_AUDIO,
            WEB_SOCKET_DISABLE_VIDEO,
            WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED,
            WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED,
            WEB_SOCKET_STARTED_PRESENTING,
            WEB_SOCKET_STOPPED_PRESENTING,
            WEB_SOCKET_REMOVED_FROM_STAGE,
            WEB_SOCKET_UNKNOWN -> null
        }

    /**
     * Throws when a required field is missing. For example, a missing payload becomes {}, which
     * fails for WebSocketPeerLeftModel because id has no default, yet decodes WebSocketPollsModel
     * to an empty polls map.
     */
    private fun <T : BasePayloadModel> decode(deserializer: DeserializationStrategy<T>, payload: JsonElement): T =
        json.decodeFromJsonElement(deserializer, payload)
}
