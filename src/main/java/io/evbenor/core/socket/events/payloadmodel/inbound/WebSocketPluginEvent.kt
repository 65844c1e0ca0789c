package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.json.JsonObject

/**
 * A PLUGIN_DATA or PLUGIN_EVENT message: [payload] is the message's payload as sent, whose "id"
 * names the plugin.
 */
data class WebSocketPluginEvent(
    val payload: JsonObject,
) : BasePayloadModel()
