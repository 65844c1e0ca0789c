package io.evbenor.core.models

/**
 * Kind of an audio route, like VideoDeviceType for cameras; displayName is the text to show.
 */
enum class AudioDeviceType(val displayName: String) {
    /**
     * displayName is only text to show; match on the constant, not on this string.
     */
    EARPIECE("Earpiece"),
    SPEAKER("Speaker"),
    WIRED_HEADSET("Wired headset"),
    BLUETOOTH("Bluetooth"),
}
