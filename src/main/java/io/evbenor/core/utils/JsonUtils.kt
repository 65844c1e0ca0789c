package io.evbenor.core.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okio.ByteString

/**
 * Turns JSON elements into plain Kotlin values for listeners and plugins.
 */
internal object JsonUtils {
    /**
     * A string gives its content, true/false a Boolean, a whole number a Long, another number a
     * Double, and JSON null gives null.
     */
    fun getPrimitiveValue(primitive: JsonPrimitive): Any? {
        // JsonNull is itself a JsonPrimitive; it gives null here before its content is read.
        if (primitive is JsonNull) return null
        // Checked before the parses below, so the string "42" stays a String and never becomes
        // 42L.
        if (primitive.isString) return primitive.content
        // Boolean before Long before Double: 3 gives 3L, while 3.5, 3.0 and a 20-digit whole
        // number past Long's range give Doubles.
        return primitive.booleanOrNull ?: primitive.longOrNull ?: primitive.doubleOrNull
    }

    /**
     * Objects become maps and arrays lists, in the same order, with primitives as in
     * [getPrimitiveValue].
     */
    fun deserialize(element: JsonElement): Any? {
        // An empty object or array gives an empty map or list; JsonNull anywhere inside gives a
        // null entry.
        return when (element) {
            is JsonObject -> element.mapValues { deserialize(it.value) }
            is JsonArray -> element.map { deserialize(it) }
            is JsonPrimitive -> getPrimitiveValue(element)
        }
    }

    /**
     * Parses UTF-8 JSON text carried as bytes, such as a protobuf bytes field. Throws on text that
     * is not JSON.
     */
    fun decodeFromByteString(json: Json, byteString: ByteString): JsonElement {
        // parseToJsonElement takes the whole text, so the bytes must hold one JSON value with
        // nothing after it.
        return json.parseToJsonElement(byteString.utf8())
    }
}
