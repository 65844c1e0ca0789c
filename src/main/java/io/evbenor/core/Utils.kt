/*
 * Two helpers: one builds uppercase initials from a display name, the other reads the meetingId
 * field from the JSON carried Base64-encoded in the second dot-separated segment of a token.
 */
package io.evbenor.core

import io.ktor.util.decodeBase64String
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal object Utils {
    fun getInitialsFromName(name: String): String {
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) return "NN"
        if (trimmedName.length < 2) return trimmedName.first().toString().uppercase()
        // Only the first and last parts are used, and trimming keeps both non-empty, so "Ada  B.
        // Lovelace" gives "AL" while "ada" gives "AD".
        val subNames = trimmedName.split(" ")
        return if (subNames.size >= 2) {
            "${subNames.first().first()}${subNames.last().first()}".uppercase()
        } else {
            subNames.first().substring(0, 2).uppercase()
        }
    }

    fun decodeAuthToken(authToken: String): String? {
        try {
            val values = authToken.split(Regex("\\.")).toTypedArray()

            val encodedPayload = values[1]

            val payload = encodedPayload.decodeBase64String()

            val json = Json.parseToJsonElement(payload)
            val map = json.jsonObject.toMap()
            if (map.containsKey("meetingId")) {
                // A JSON string's toString keeps its quotes, which replace strips.
                return map["meetingId"].toString().replace("\"", "")
            } else {
                return null
            }
        } catch (error: Exception) {
            print("Error: ${error.message}")
        }
        return null
    }
}
