/*
 * Lists meeting kinds and maps a view type string to one by its exact constant name.
 */
package io.evbenor.core.models

enum class DyteMeetingType {
    GROUP_CALL,
    WEBINAR,
    AUDIO_ROOM,
    LIVESTREAM,
    CHAT;

    companion object {
        fun fromViewTypeString(viewType: String): DyteMeetingType {
            return valueOf(viewType)
        }
    }
}
