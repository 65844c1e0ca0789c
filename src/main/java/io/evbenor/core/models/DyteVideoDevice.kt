/*
 * Pairs a camera id with its type and converts to and from a map, with the type nested as its own
 * map.
 */
package io.evbenor.core.models

data class DyteVideoDevice(
    val id: String,
    val type: VideoDeviceType,
) {
    fun toMap(): Map<String, Any> {
        return hashMapOf<String, Any>().apply {
            put("id", id)
            put("type", type.toMap())
        }
    }

    companion object {
        /**
         * A missing or wrongly typed id or type makes the casts throw.
         */
        fun fromMap(map: Map<String, Any>): DyteVideoDevice {
            return DyteVideoDevice(
                id = map["id"] as String,
                type = VideoDeviceType.fromMap(map["type"] as Map<String, Any>)
            )
        }
    }
}
