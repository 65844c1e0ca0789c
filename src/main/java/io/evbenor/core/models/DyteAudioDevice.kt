package io.evbenor.core.models

/**
 * An audio output route the local user can pick, like DyteVideoDevice for cameras.
 */
data class DyteAudioDevice(
    val id: String,
    val type: AudioDeviceType,
)
