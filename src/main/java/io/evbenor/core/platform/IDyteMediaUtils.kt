package io.evbenor.core.platform

import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice

/**
 * The platform's local media: the common track and stream handling, plus audio routing and the
 * choice of audio and video devices.
 */
interface IDyteMediaUtils : IDyteCommonMediaUtils {
    /**
     * Call once before routing audio. The Android version sets the communication audio mode.
     */
    fun init()

    fun routeAudioFromSpeakerphone()

    fun getAudioDevices(): List<DyteAudioDevice>

    /**
     * Null until a device is set.
     */
    fun getSelectedAudioDevice(): DyteAudioDevice?

    fun setAudioDevice(device: DyteAudioDevice)

    fun getVideoDevices(): List<DyteVideoDevice>

    fun getSelectedVideoDevice(): DyteVideoDevice?

    fun setVideoDevice(device: DyteVideoDevice)
}
