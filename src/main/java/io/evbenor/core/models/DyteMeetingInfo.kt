/*
 * Holds the settings used to join a meeting, and fromMap builds them from an untyped map.
 */
package io.evbenor.core.models

/**
 * Class representing a dyte meeting info
 */
data class DyteMeetingInfo(
    val authToken: String,
    val roomName: String? = null,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "evbenor.io",
) {
    companion object {
        /**
         * Every key must be present with the exact type. A missing key, a null roomName or a
         * mismatched type throws at the cast, so the constructor defaults never apply here.
         */
        fun fromMap(map: Map<String, Any>): DyteMeetingInfo {
            return DyteMeetingInfo(
                roomName = map["roomName"] as String,
                authToken = map["authToken"] as String,
                enableAudio = map["enableAudio"] as Boolean,
                enableVideo = map["enableVideo"] as Boolean,
                baseUrl = map["baseUrl"] as String,
            )
        }
    }
}
