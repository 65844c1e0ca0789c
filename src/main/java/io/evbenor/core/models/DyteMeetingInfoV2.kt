/*
 * Meeting join settings that can be built from an untyped map.
 */
package io.evbenor.core.models

data class DyteMeetingInfoV2(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "evbenor.io",
) {
    companion object {
        /**
         * Creates a [DyteMeetingInfoV2] from a map.
         */
        fun fromMap(map: Map<String, Any>): DyteMeetingInfoV2 {
            // Each of the four keys must be present with the right type, or the cast throws, so
            // the constructor defaults are never used here.
            return DyteMeetingInfoV2(
                authToken = map["authToken"] as String,
                enableAudio = map["enableAudio"] as Boolean,
                enableVideo = map["enableVideo"] as Boolean,
                baseUrl = map["baseUrl"] as String
            )
        }
    }
}
