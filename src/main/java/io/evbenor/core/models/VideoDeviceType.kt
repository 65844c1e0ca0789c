package io.evbenor.core.models

enum class VideoDeviceType(val displayName: String) {
    FRONT("Front camera"),
    REAR("Rear camera"),
    EXTERNAL("External"),
    UNKNOWN("Unknown");

    fun toMap(): Map<String, Any> {
        return hashMapOf<String, Any>().apply {
            put("displayName", displayName)
        }
    }

    companion object {
        fun fromMap(map: Map<String, Any>): VideoDeviceType {
            // The front, rear and unknown names are matched. Any other value, or a missing key,
            // becomes EXTERNAL.
            return when (map["displayName"]) {
                FRONT.displayName -> FRONT
                REAR.displayName -> REAR
                UNKNOWN.displayName -> UNKNOWN
                else -> EXTERNAL
            }
        }
    }
}
