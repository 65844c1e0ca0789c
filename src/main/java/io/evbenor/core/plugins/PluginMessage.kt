package io.evbenor.core.plugins

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A JSON message between a plugin's web page and the meeting, `{"type", "payload", ...}` in both
 * directions.
 */
internal class PluginMessage(val message: JsonObject) {

    /**
     * The "type" field as text, or null when absent.
     */
    val type: String?
        get() = message["type"]?.jsonPrimitive?.contentOrNull

    /**
     * The "payload" field, or JsonNull when absent.
     */
    val payload: JsonElement
        get() = message["payload"] ?: JsonNull
}
