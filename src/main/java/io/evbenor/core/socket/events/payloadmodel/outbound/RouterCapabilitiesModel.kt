package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * The media router's RTP capabilities (reply to GET_ROUTER_RTP_CAPABILITIES), loaded into the media
 * device and sent back as the client's own with JOIN_ROOM.
 */
@Serializable
data class RouterCapabilitiesModel(
    val codecs: JsonArray = JsonArray(emptyList()),
    val headerExtensions: JsonArray = JsonArray(emptyList()),
) : BasePayloadModel()
