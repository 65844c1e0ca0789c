/*
 * Routes audio and picks cameras on Android, while tracks and streams pass straight through to the
 * delegated common utils. init puts the AudioManager in call mode. The device lists are read fresh
 * from the system on each call and mapped to the SDK's device types. The selected audio and video
 * devices live only in this object's fields, so getSelected* reflects the last set* call made
 * here. setVideoDevice has the common utils switch camera before it records the choice.
 */
package io.evbenor.core.platform

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.evbenor.core.media.DyteCommonMediaUtils
import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType

/**
 * Android local media: tracks and streams come from DyteCommonMediaUtils; audio routes are the
 * AudioManager's output devices and cameras the CameraManager's.
 */
internal class DyteAndroidMediaUtils(
    context: Context,
    private val commonMediaUtils: DyteCommonMediaUtils = DyteCommonMediaUtils(false, false),
) : IDyteMediaUtils, IDyteCommonMediaUtils by commonMediaUtils {
    /**
     * Both managers are resolved once from the context passed in, which the provider gives as the
     * application context.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Null until setAudioDevice is first called; nothing here picks a default audio route.
     */
    private var selectedAudioDevice: DyteAudioDevice? = null
    private var selectedVideoDevice: DyteVideoDevice? = null

    override fun init() {
        // Sets the system audio mode for a voice call, which the speakerphone and SCO switches in
        // setAudioDevice then act within.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    override fun routeAudioFromSpeakerphone() {
        // Does nothing when no built-in speaker is among the outputs.
        getAudioDevices().firstOrNull { it.type == AudioDeviceType.SPEAKER }?.let { setAudioDevice(it) }
    }

    override fun getAudioDevices(): List<DyteAudioDevice> {
        // Only outputs are listed, and kinds outside the four mapped below fall to the null branch
        // and are dropped. The device id is the system's integer id as text.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { info ->
            val type = when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDeviceType.EARPIECE
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceType.SPEAKER
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDeviceType.WIRED_HEADSET
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDeviceType.BLUETOOTH
                else -> null
            }
            type?.let { DyteAudioDevice(info.id.toString(), it) }
        }
    }

    override fun getSelectedAudioDevice(): DyteAudioDevice? = selectedAudioDevice

    override fun setAudioDevice(device: DyteAudioDevice) {
        // Speakerphone is on only for SPEAKER and switched off for any other choice. SCO is
        // started for BLUETOOTH and stopped for the rest.
        audioManager.isSpeakerphoneOn = device.type == AudioDeviceType.SPEAKER
        if (device.type == AudioDeviceType.BLUETOOTH) audioManager.startBluetoothSco() else audioManager.stopBluetoothSco()
        selectedAudioDevice = device
    }

    override fun getVideoDevices(): List<DyteVideoDevice> {
        // Every camera id is kept, and one whose facing is unreported or unrecognised becomes
        // UNKNOWN.
        return cameraManager.cameraIdList.map { id ->
            val type = when (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> VideoDeviceType.FRONT
                CameraCharacteristics.LENS_FACING_BACK -> VideoDeviceType.REAR
                CameraCharacteristics.LENS_FACING_EXTERNAL -> VideoDeviceType.EXTERNAL
                else -> VideoDeviceType.UNKNOWN
            }
            DyteVideoDevice(id, type)
        }
    }

    /**
     * The chosen camera, or the one the common utils face (front by default) until one is chosen.
     */
    override fun getSelectedVideoDevice(): DyteVideoDevice? {
        val facing = if (commonMediaUtils.cameraFacingUser) VideoDeviceType.FRONT else VideoDeviceType.REAR
        // For example, with cameraFacingUser true and nothing set yet, the first FRONT camera is
        // returned, or null if no camera faces that way. Once set, the stored device wins
        // regardless of facing.
        return selectedVideoDevice ?: getVideoDevices().firstOrNull { it.type == facing }
    }

    override fun setVideoDevice(device: DyteVideoDevice) {
        // The camera is switched before the choice is stored, so if switchCamera throws, the
        // previous selection stays.
        commonMediaUtils.switchCamera(device.id)
        selectedVideoDevice = device
    }
}
