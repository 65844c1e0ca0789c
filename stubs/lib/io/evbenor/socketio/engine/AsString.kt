// Stand-in for the maker's socket.io client wrapper: reads a socket.io argument as text.
package io.evbenor.socketio.engine

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * The text of a socket.io argument: a JSON string gives its content, any other element its JSON
 * text; null and JSON null give null.
 */
fun JsonElement?.asString(): String? = when (this) {
    null, JsonNull -> null
    is JsonPrimitive -> if (isString) content else toString()
    else -> toString()
}

/** Same as [JsonElement.asString], called as a function. */
@JvmName("asStringOf")
fun asString(element: JsonElement): String? = element.asString()
