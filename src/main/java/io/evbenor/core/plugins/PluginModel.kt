package io.evbenor.core.plugins

import io.evbenor.core.Result
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A plugin's local state: the page its view loads, whether it is active here and who enabled it.
 * [DytePlugin][io.evbenor.core.feat.DytePlugin] reads and changes it inside its own scope.
 *
 * @param urlToLoad the page the plugin view loads, or null to leave the view empty
 */
class PluginModel internal constructor(internal val urlToLoad: String?) {
    private var active = false
    private var enabledBy: String? = null

    internal fun getActive(): Boolean = active

    /**
     * Id of the participant who enabled the plugin, or null while it is not active.
     */
    internal fun getEnabledBy(): String? = enabledBy

    /**
     * Always succeeds. A second enable replaces enabledBy with the newer id.
     */
    internal fun enableLocal(enabledBy: String): Result<Unit, Exception> {
        active = true
        this.enabledBy = enabledBy
        return Result.Success(Unit)
    }

    /**
     * Clears enabledBy together with active, so enabledBy is null whenever the plugin is off.
     */
    internal fun disableLocal(): Result<Unit, Exception> {
        active = false
        enabledBy = null
        return Result.Success(Unit)
    }

    /**
     * Builds the message for data the app sends to the plugin's page:
     * `{"type": 8, "payload": {"eventName": ..., "data": ...}}`. [data] may be null, a String,
     * Number or Boolean, or a Map or Collection of these; anything else gives null.
     */
    internal fun formatSendDataPayload(eventName: String, data: Any?): PluginMessage? {
        // One unsupported value anywhere in data turns the whole message into null.
        val jsonData = toJsonElement(data) ?: return null
        return PluginMessage(
            buildJsonObject {
                put("type", SEND_DATA_TYPE)
                put("payload", buildJsonObject {
                    put("eventName", eventName)
                    put("data", jsonData)
                })
            }
        )
    }

    /**
     * Example: mapOf("n" to 1, "l" to listOf(true, null)) gives {"n":1,"l":[true,null]}.
     */
    private fun toJsonElement(value: Any?): JsonElement? = when (value) {
        // Map keys become text via toString, so the keys 1 and "1" merge and the later one wins. A
        // return inside the lambdas exits toJsonElement entirely.
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (key, item) ->
            key.toString() to (toJsonElement(item) ?: return null)
        })
        is Collection<*> -> JsonArray(value.map { toJsonElement(it) ?: return null })
        else -> null
    }

    private companion object {
        /**
         * `type` of the messages [formatSendDataPayload] builds; next after the
         * [LocalPluginEvent] ids.
         */
        const val SEND_DATA_TYPE = 8
    }
}
