/*
 * Models the local participant: most live state is read on demand from the self, meta and
 * permission controllers rather than stored here. Media toggles, device selection and renaming are
 * launched on serialScope and return before the work finishes, while device listing and the
 * permission checks block the calling thread with runBlocking. Permissions start from the preset
 * but live in a replaceable internal field. Video middlewares are kept in DyteVideoMiddlewares,
 * not on this object.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.PermissionController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.media.DyteAndroidVideoMiddleware
import io.evbenor.core.media.DyteVideoMiddlewares
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.DyteMediaRoomType
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.info.SelfPermissions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Represents local participant.
 */
class DyteSelfParticipant internal constructor(
    id: String,
    override val userId: String,
    override var name: String,
    override val picture: String?,
    override val isHost: Boolean,
    override val clientSpecificId: String?,
    override val flags: ParticipantFlags,
    override val presetName: String,
    internal val selfController: SelfController,
    private val participantInfo: ParticipantInfo,
    participantController: ParticipantController,
    private val metaController: IMetaController,
    hostController: IHostController,
    private val permissionController: PermissionController,
) : DyteJoinedMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    clientSpecificId,
    flags,
    presetName,
    participantController,
    hostController,
    participantInfo.presetInfo.permissions

) {

    /**
     * Reads the controller's flag on every access, so it follows join state without needing an
     * update here.
     */
    val roomJoined: Boolean
        get() = selfController._roomJoined

    /**
     * Overrides the id passed to the constructor: every read returns metaController.peerId at that
     * moment.
     */
    override val id: String
        get() = metaController.peerId

    /**
     * Starts as the preset's permissions, but other code in the module can replace it. permissions
     * and mediaRoomType read this field live, while presetInfo and designToken stay fixed at their
     * construction-time values.
     */
    internal var _permissions: SelfPermissions = participantInfo.presetInfo.permissions

    /**
     * Permissions of local participant.
     */
    val permissions: SelfPermissions
        get() = _permissions

    /**
     * Preset information of current local user.
     */
    val presetInfo: PresetInfo = participantInfo.presetInfo

    /**
     * If screenshare is enabled/active or not.
     */
    val screenshareEnabled: Boolean
        get() = _screenShareTrack != null

    /**
     * Media room type for the local participant.
     */
    val mediaRoomType: DyteMediaRoomType
        get() = permissions.mediaRoomType

    /**
     * Starts at NONE; shouldJoinMediaRoom treats ACCEPTED as enough to join media.
     */
    internal var _waitListStatus: WaitListStatus = WaitListStatus.NONE
    val waitListStatus: WaitListStatus
        get() = _waitListStatus

    /**
     * Check camera system Permissions
     */
    fun isCameraPermissionGranted(): Boolean {
        return permissionController.isPermissionGranted(PermissionType.CAMERA)
    }

    /**
     * Check microphone system Permissions
     */
    fun isMicrophonePermissionGranted(): Boolean {
        return permissionController.isPermissionGranted(PermissionType.MICROPHONE)
    }

    /**
     * Design token of local participant.
     */
    val designToken: DyteDesignToken = participantInfo.presetInfo.ui

    /**
     * Enables audio for local participant.
     */
    fun enableAudio() {
        // Returns at once; audio is enabled later by a coroutine on serialScope.
        serialScope.launch {
            selfController.enableAudio()
        }

    }

    public override fun disableAudio() {
        serialScope.launch {
            selfController.disableAudio()
        }
    }

    /**
     * Enables video for local participant.
     */
    fun enableVideo() {
        serialScope.launch {
            selfController.enableVideo()
        }

    }

    public override fun disableVideo() {
        serialScope.launch {
            selfController.disableVideo()
        }
    }

    /**
     * Unlike the other toggles, this calls the controller directly on the caller's thread rather
     * than launching on serialScope.
     */
    fun enableScreenshare() {
        selfController.enableScreenshare()
    }

    fun disableScreenshare() {
        serialScope.launch {
            selfController.disableScreenshare()
        }
    }

    val selfPreview: VideoView
        get() {
            return selfController.getSelfPreview()
        }

    /**
     * Updates the name of local participant.
     *
     * @param name Display name of local participant.
     */
    fun setDisplayName(name: String) {
        // The assignment runs inside the coroutine, so reading name right after this call may
        // still give the old value.
        serialScope.launch {
            this@DyteSelfParticipant.name = name
        }
    }

    /**
     * Returns the list of available Audio Devices.
     */
    fun getAudioDevices(): List<DyteAudioDevice> {
        // Blocks the calling thread until the controller returns the list.
        return runBlocking {
            selfController.getAudioDevices()
        }
    }

    /**
     * Returns the list of available camera Devices.
     */
    fun getVideoDevices(): List<DyteVideoDevice> {
        return runBlocking {
            selfController.getVideoDevices()
        }
    }

    /**
     * @param dyteAndroidDevice Set the audio device preference.
     */
    fun setAudioDevice(dyteAndroidDevice: DyteAudioDevice) {
        // Runs directly on the caller's thread, whereas setVideoDevice launches on serialScope.
        selfController.setDevice(dyteAndroidDevice)
    }

    /**
     * Set the camera Preference.
     */
    fun setVideoDevice(dyteVideoDevice: DyteVideoDevice) {
        serialScope.launch {
            selfController.setDevice(dyteVideoDevice)
        }
    }

    /**
     * Switch camera.
     */
    fun switchCamera() {
        // Picks the first device whose type differs from the selected one: with devices FRONT and
        // REAR and FRONT selected, REAR is chosen. If every device shares the selected type, or
        // there are none, it returns without switching. The switch itself happens later, because
        // setVideoDevice launches it.
        val newPreference = getVideoDevices().firstOrNull {
            it.type != selectedVideoDevice?.type
        } ?: return
        setVideoDevice(newPreference)
    }

    /**
     * Returns the current selectedVideoDevice
     */

    val selectedVideoDevice: DyteVideoDevice?
        get() = selfController.getSelectedVideoDevice()

    /**
     * Returns the current selectedAudioDevice
     */
    val selectedAudioDevice: DyteAudioDevice?
        get() = selfController.getSelectedAudioDevice()

    /**
     * If local participant can perform host controls on other participants in the meeting.
     */
    fun canDoParticipantHostControls(): Boolean {
        return runBlocking {
            // Blocks the caller while the check runs in serialScope's coroutine context.
            withContext(serialScope.coroutineContext) {
                permissions.canDoParticipantHostControls()
            }
        }
    }

    /**
     * If setup screen should be shown or not
     */
    fun shouldShowSetupScreen(): Boolean {
        return runBlocking {
            withContext(serialScope.coroutineContext) {
                // True if either audio or video is ALLOWED; false only when neither is.
                permissions.media.audioPermission == DyteMediaPermission.ALLOWED || permissions.media.video.permission == DyteMediaPermission.ALLOWED
            }
        }
    }

    fun shouldJoinMediaRoom(): Boolean {
        // Being accepted from the wait list is enough; otherwise the participant must be on stage.
        if (waitListStatus == WaitListStatus.ACCEPTED) return true
        return selfController.self.stageStatus == StageStatus.ON_STAGE
    }

    fun addVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        // Changes DyteVideoMiddlewares, not state held by this participant.
        DyteVideoMiddlewares.addVideoMiddleware(middleware)
    }

    fun removeVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        DyteVideoMiddlewares.removeVideoMiddleware(middleware)
    }

    fun getVideoMiddlewares(): List<DyteAndroidVideoMiddleware> {
        return DyteVideoMiddlewares.getVideoMiddlewares()
    }

    override fun toMap(): MutableMap<String, Any?> {
        // Copies the parent's map, so adding keys leaves the map from super.toMap() unchanged.
        // System permission flags are queried at the moment of the call.
        val map = HashMap<String, Any?>(super.toMap())
        map["selfPermissions"] = permissions.toMap()
        map["systemPermissions"] = hashMapOf(
            "isCameraPermissionGranted" to this.isCameraPermissionGranted(),
            "isMicrophonePermissionGranted" to this.isMicrophonePermissionGranted()
        )
        return map
    }
}
