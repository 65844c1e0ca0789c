/*
 * Holds the local user's participant state (audio, video, stage status, permissions) and changes
 * it both on user calls and on server events. The init block registers room-node socket listeners
 * (peer muted/unmuted, mute-all, disable, producer closed, room message) and Sockrates
 * subscriptions (kick, kick all, preset update). Most of these route into the same
 * disableAudio/disableVideo methods that users call. Media work goes through sfuUtils, which is
 * assigned from outside and null until then, and through the optional mediaUtils. Each outcome is
 * reported through emitEvent, which follows every event with onUpdate(self), and audio or video
 * changes are also passed to participantController. The _roomJoined flag decides whether an audio
 * change is sent to the room node or applied to the local flags at once.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.SelfErrorCodes
import io.evbenor.core.VideoView
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.info.ChatPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.utils.DyteUtils
import io.evbenor.core.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import socket.preset.UpdatePeersPresetResponse

/**
 * This class is responsible for handling operations related to
 * the current user's participant object and
 * offering interfaces to the user to interact with the room.
 *
 * Most of the functions here will be triggered as a result of user actions on the room.
 * Based on the nature of the function,
 * changes are propagated to the other participants via the sfu sdk.
 * In cases where the room has not been joined,
 * we respond locally and execute these functions locally.
 * "_roomJoined" variable here indicates the state of being in the room
 *
 */
@Suppress("LongParameterList")
internal class SelfController(
    private val permissionController: PermissionController,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    meetingUserPeerId: String,
    private val isHiveMeeting: Boolean,
    private val mediaSoupController: MediaSoupController?,
    private val roomNodeSocket: RoomNodeSocketService,
    private val mediaUtils: IDyteMediaUtils?,
    private val participantInfo: ParticipantInfo,
    private val participantController: ParticipantController,
    private val metaController: IMetaController,
    hostController: IHostController,
    private val sockratesSocketService: SockratesSocketService,
    private val scope: CoroutineScope,
    private val videoUtils: IDyteVideoUtils?,
) : EventEmitter<DyteSelfEventsListener>(), InternalEvents {
    /**
     * Read once at construction, so every check below uses this captured value and not any later
     * value from metaController.
     */
    private val meetingType = metaController.meetingType

    /**
     * Identity, name, picture and preset come from participantInfo, and this controller is passed
     * in so the participant can call back into it. Stage status is forced to ON_STAGE only when
     * the preset allows publishing audio or video. Otherwise it keeps whatever DyteSelfParticipant
     * starts with.
     */
    val self =
        DyteSelfParticipant(
            meetingUserPeerId,
            participantInfo.id,
            participantInfo.name,
            participantInfo.picture,
            false,
            participantInfo.clientSpecificId,
            ParticipantFlags(false, false, false),
            participantInfo.presetInfo.name,
            this,
            participantInfo,
            participantController,
            metaController,
            hostController,
            permissionController,
        ).also {
            if (participantInfo.presetInfo.permissions.media.canPublishAudio || participantInfo.presetInfo.permissions.media.canPublishVideo) {
                it._stageStatus = StageStatus.ON_STAGE
            }
        }

    /**
     * Same object as self, exposed under a second name.
     */
    val selfParticipant: DyteSelfParticipant
        get() = self

    /**
     * Assigned from outside after construction. Until then every sfuUtils call below is skipped by
     * the safe call, so mute, unmute and screenshare do nothing at the SFU.
     */
    internal var sfuUtils: IDyteSFUUtils? = null

    /**
     * Shared by all three Sockrates subscriptions in init. It forwards only the event id and
     * payload, and the eventId argument is dropped.
     */
    private val socketServiceEventListener =
        object : SocketServiceEventListener {
            override fun onEvent(
                event: Int,
                eventId: String?,
                payload: ByteArray?,
            ) {
                handleSocketServiceEvent(event, payload)
            }
        }

    /**
     * Runs after self and socketServiceEventListener are initialised because they are declared
     * above it. Moving this block above those declarations would subscribe a null listener and
     * make the handlers capture an uninitialised self.
     */
    init {
        this.roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // The cast assumes this event type always carries a WebSocketPeerMuteModel,
                    // and any other payload throws ClassCastException.
                    val socketEventPayload = event.payload as WebSocketPeerMuteModel
                    // Mutes of other peers are ignored here. When the room is joined and this is
                    // not a Hive meeting, this listener is the only place disableAudio's request
                    // ends up clearing the local audio flag.
                    if (socketEventPayload.peerId == self.id) {
                        self._audioEnabled = false
                        emitEvent { onAudioUpdate(false) }
                        participantController.onAudioUpdate(self)
                    }
                }
            },
        )
        this.roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val socketEventPayload = event.payload as WebSocketPeerMuteModel

                    // Counterpart of the muted listener. After a joined enableAudio this is where
                    // _audioEnabled becomes true.
                    if (socketEventPayload.peerId == self.id) {
                        self._audioEnabled = true

                        emitEvent { onAudioUpdate(true) }
                        participantController.onAudioUpdate(self)
                    }
                }
            },
        )
        this.roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // Only the MediaSoup flavour of the SFU utilities handles closed producers,
                    // and other implementations ignore the event. The explicit cast is needed
                    // because a mutable property cannot be smart-cast.
                    if (sfuUtils is IDyteMediaSoupUtils) {
                        (sfuUtils as IDyteMediaSoupUtils).handleCloseProducer((event.payload as WebSocketProducerClosedModel).id)
                    }
                }
            },
        )
        this.roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // Goes through the full disableVideo checks. The returned Result is discarded,
                    // so in a meeting type without video production the request fails silently.
                    disableVideo()
                }
            },
        )
        this.roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableVideo()
                }
            },
        )
        this.roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // Goes through disableAudio, so when joined this sends MUTE_SELF_AUDIO back to
                    // the room node. In that case the local flag only changes once a peer-muted
                    // event for self arrives.
                    disableAudio()
                }
            },
        )
        this.roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableAudio()
                }
            },
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // jsonObject throws if the room message payload is not a JSON object.
                    val payload =
                        (event.payload as WebSocketRoomMessage).payload.jsonObject
                    // The type as sent (its text, not its JSON form); a missing key gives "null".
                    val type = (payload["type"] as? JsonPrimitive)?.content.toString()
                    // Only primitive entries are kept, and nested objects and arrays are dropped.
                    // An entry whose JsonUtils.getPrimitiveValue result is null is skipped by
                    // return@forEach. For example {"a":1,"b":{"c":2}} yields a map holding only a,
                    // provided 1 maps to a non-null value. A missing payload key returns before
                    // any event is emitted.
                    val payloadData =
                        payload["payload"]?.jsonObject?.let { it ->
                            buildMap<String, Any> {
                                it.forEach { entry ->
                                    (entry.value as? JsonPrimitive)?.let {
                                        this[entry.key] = JsonUtils.getPrimitiveValue(it)
                                            ?: return@forEach
                                    }
                                }
                            }
                        } ?: return

                    emitEvent {
                        // The lambda's receiver is the listener, so this calls the listener's
                        // onRoomMessage.
                        onRoomMessage(type, payloadData) // type and payload
                    }
                }
            },
        )
        // Kick, kick-all and preset-update all arrive through the same listener and are told apart
        // in handleSocketServiceEvent.
        sockratesSocketService.subscribe(
            SocketServiceUtils.RoomEvent.KICK.id,
            socketServiceEventListener,
        )
        sockratesSocketService.subscribe(
            SocketServiceUtils.RoomEvent.KICK_ALL.id,
            socketServiceEventListener,
        )
        sockratesSocketService.subscribe(
            SocketServiceUtils.PresetEvent.UPDATE_USER_PRESET.id,
            socketServiceEventListener,
        )
    }

    /**
     * Not set anywhere in this class, so whoever completes the join must set it. While false,
     * audio changes are applied only to local state and never sent to the room node.
     */
    internal var _roomJoined: Boolean = false

    /**
     * The default InternalEvents handling runs first. Permission warnings are emitted only for
     * meeting types that can produce that media, so a type without video production never reports
     * a missing camera permission.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)
        if (DyteUtils.getSupportsVideoProduction(meetingType)) {
            val isCameraPermissionGranted = permissionController.isPermissionGranted(PermissionType.CAMERA)
            if (!isCameraPermissionGranted) {
                emitEvent {
                    onMeetingRoomJoinedWithoutCameraPermission()
                }
            }
        }

        if (DyteUtils.getSupportsAudioProduction(meetingType)) {
            val isMicrophonePermissionGranted = permissionController.isPermissionGranted(PermissionType.MICROPHONE)
            if (!isMicrophonePermissionGranted) {
                emitEvent {
                    onMeetingRoomJoinedWithoutMicPermission()
                }
            }
        }
    }

    /**
     * Only reports the status, and media is left untouched.
     */
    override fun onWaitlistEntryAccepted() {
        DyteLogger.info("DyteSelf::onWaitlistEntryAccepted::")
        emitEvent {
            onWaitListStatusUpdate(WaitListStatus.ACCEPTED)
        }
    }

    /**
     * Media is disposed before listeners hear of the rejection, so a listener cannot reuse the
     * local tracks afterwards.
     */
    override fun onWaitlistEntryRejected() {
        DyteLogger.info("DyteSelf::onWaitlistEntryRejected::")
        mediaUtils?.dispose()
        emitEvent {
            onWaitListStatusUpdate(WaitListStatus.REJECTED)
        }
    }

    /**
     * This should not be called directly
     * When we receive a KICK event for self, this is called
     */
    fun onRemovedFromMeeting() {
        // Teardown runs in a fixed order: media disconnect through the internal emitter, then the
        // room node socket, then the Sockrates socket. Sockrates is a suspend call launched on
        // scope, so it may finish after listeners have already received onRemovedFromMeeting.
        DyteLogger.info("self::removed from meeting")
        internalEventsEmitter.emitEvent {
            disconnectMedia()
        }
        roomNodeSocket.disconnect()
        scope.launch {
            sockratesSocketService.disconnect()
        }

        emitEvent {
            // Resolves to the listener's method because the lambda receiver is the innermost one.
            // It does not recurse into this function.
            onRemovedFromMeeting()
        }
    }

    /**
     * The following methods are called by the user actions to execute operations on the room
     */

    suspend fun disableAudio(): Result<Unit, DyteError> {
        // Checks run in order: meeting type, already muted, then SFU mute. A second call therefore
        // succeeds without touching the SFU or the socket.
        DyteLogger.info("DyteSelf.disableAudio")
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.info("SelfController::disableAudio::cannot disable audio in a $meetingType")
            return Result.Failure(DyteError(SelfErrorCodes.Audio_Prod_Not_Supported, "cannot disable audio in a $meetingType"))
        }

        if (!self.audioEnabled) {
            return Result.Success(Unit)
        }

        // Called whether or not the room is joined, and it does nothing while sfuUtils is still
        // null.
        sfuUtils?.muteSelfAudio()
        // Joined and not Hive: only MUTE_SELF_AUDIO is sent, and the flag waits for the peer-muted
        // listener. Joined and Hive: nothing else happens here, and the flag stays true. Not
        // joined: the flag flips at once and both listeners and participantController are told.
        if (_roomJoined) {
            if (!isHiveMeeting) {
                roomNodeSocket.sendMessage(
                    OutboundMeetingEventType.MUTE_SELF_AUDIO,
                    null,
                )
            }
        } else {
            self._audioEnabled = false
            emitEvent { onAudioUpdate(false) }
            participantController.onAudioUpdate(self)
        }
        return Result.Success(Unit)
    }

    /**
     * The permission check comes before the already-enabled check. So a missing microphone
     * permission fails with Audio_Not_Permitted even if audio is already marked on.
     */
    suspend fun enableAudio(): Result<Unit, DyteError> {
        DyteLogger.info("DyteSelf.enableAudio")
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.info("SelfController::enableAudio::cannot enable audio in a $meetingType")
            return Result.Failure(DyteError(SelfErrorCodes.Audio_Prod_Not_Supported, "cannot enable audio in a $meetingType"))
        }

        if (!permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
            DyteLogger.info("DyteSelf.enableAudio::microphone permission not granted")
            return Result.Failure(DyteError(SelfErrorCodes.Audio_Not_Permitted, "cannot enable audio in a $meetingType"))
        }

        if (self.audioEnabled) {
            DyteLogger.info("DyteSelf.enableAudio::already enabled")
            return Result.Success(Unit)
        }

        // Stage and preset rules are applied last. For example, in a non-group call an off-stage
        // user with a publishing preset can still be refused here.
        if (!canPublishAudio()) {
            DyteLogger.info("DyteSelf.enableAudio::audio not allowed")
            return Result.Failure(DyteError(SelfErrorCodes.Audio_Not_Allowed))
        }
        DyteLogger.info("DyteSelf::enableAudio::room joined ? $_roomJoined")
        // Unlike disableAudio, the SFU is touched only after joining. Before joining, only the
        // local flag and listeners change.
        if (_roomJoined) {
            sfuUtils?.unmuteSelfAudio()
            if (!isHiveMeeting) {
                roomNodeSocket.sendMessage(
                    OutboundMeetingEventType.UN_MUTE_SELF_AUDIO,
                    null,
                )
            }
        } else {
            self._audioEnabled = true
            emitEvent { onAudioUpdate(true) }
            participantController.onAudioUpdate(self)
        }

        return Result.Success(Unit)
    }

    /**
     * Kick and kick-all are handled identically: local media is disposed, then the full removal
     * teardown runs.
     */
    private fun handleSocketServiceEvent(
        event: Int,
        payload: ByteArray?,
    ) {
        if (event == SocketServiceUtils.RoomEvent.KICK.id) {
            DyteLogger.info("SelfController::handleSocketServiceEvent::self kicked", mapOf("id" to self.id))
            mediaUtils?.dispose()
            onRemovedFromMeeting()
        } else if (event == SocketServiceUtils.RoomEvent.KICK_ALL.id) {
            DyteLogger.info("SelfController::handleSocketServiceEvent::KICK ALL,meeting ended")
            mediaUtils?.dispose()
            onRemovedFromMeeting()
        } else if (event == SocketServiceUtils.PresetEvent.UPDATE_USER_PRESET.id) {
            DyteLogger.info("SelfController::handleSocketServiceEvent::preset updated")
            if (payload != null) {
                // The payload is decoded with the generated message's ADAPTER, and only entries
                // matching self.userId are applied.
                val presetUpdated = UpdatePeersPresetResponse.ADAPTER.decode(payload)
                presetUpdated.update_peers_presets.forEach {
                    if (it.user_ids == self.userId) {
                        DyteLogger.info("SelfController::handleSocketServiceEvent::preset update for self")
                        val updatedPatch = it.patch
                        if (updatedPatch != null) {
                            DyteLogger.info("SelfController::handleSocketServiceEvent::chat patch:: $updatedPatch")
                            // Only the public chat part of a patch is applied, and every other
                            // patched permission is ignored here.
                            if (updatedPatch.chat != null && updatedPatch.chat.public_ != null) {
                                // Missing flags default to false. For example can_send=true,
                                // text=null, files=false gives ChatPermissions(true, false,
                                // false).
                                val chatPublic =
                                    updatedPatch.chat.public_.let { it1 ->
                                        ChatPermissions(
                                            it1.can_send ?: false,
                                            it1.text ?: false,
                                            it1.files ?: false,
                                        )
                                    }
                                // mediaRoomType is not a constructor property, so copy leaves
                                // it unset: it is carried over by hand.
                                self._permissions =
                                    self.permissions.copy(
                                        chat = chatPublic,
                                    ).also { it.mediaRoomType = self.permissions.mediaRoomType }
                                // Listeners receive the permissions object that was just replaced,
                                // and emitEvent then adds onUpdate(self).
                                emitEvent {
                                    onPermissionsUpdated(
                                        self.permissions,
                                    )
                                }
                            } else {
                                DyteLogger.info("SelfController::handleSocketServiceEvent::something is null for public chat patch")
                            }
                        } else {
                            DyteLogger.info("SelfController::handleSocketServiceEvent::null patch update for self")
                        }
                    }
                }
            } else {
                DyteLogger.info("SelfController::handleSocketServiceEvent::null payload for preset update")
            }
        }
    }

    /**
     * Starts screenshare if it is permitted, the screenshare limit is not reached and the room is joined.
     */
    fun enableScreenshare() {
        // Unlike the audio and video methods, this returns nothing, so callers cannot tell a
        // refusal from success.
        DyteLogger.info("DyteSelf.enableScreenshare")
        // The screenshare count is checked only after the first two conditions pass, and
        // userConfig and maxScreenShareCount must then be non-null or !! throws. For example, with
        // a max of 1 and one current sharer, 1 >= 1 blocks the request.
        if (self.permissions.media.screenshare == DyteMediaPermission.NOT_ALLOWED || self.stageStatus == StageStatus.OFF_STAGE || participantController.screenshareParticipants.size >= self.permissions.userConfig?.maxScreenShareCount!!) {
            DyteLogger.info("DyteSelf.enableScreenshare not allowed")
            return
        }

        // When not joined, a permitted request is silently dropped and is not deferred.
        if (_roomJoined) {
            sfuUtils?.startShareScreen()
        }
    }

    /**
     * Has no permission or join checks, and it is a no-op while sfuUtils is null.
     */
    suspend fun disableScreenshare() {
        DyteLogger.info("DyteSelf.disableScreenshare")
        sfuUtils?.stopShareScreen()
    }

    /**
     * Used to check if it is legible to publish audio on the room by self
     */
    fun canPublishAudio(): Boolean {
        // In group calls stage status is ignored and only the preset permission counts. Every
        // other meeting type lets the permissions object weigh the current stage status.
        if (meetingType === DyteMeetingType.GROUP_CALL) {
            return self.permissions.media.canPublishAudio
        }
        return self.permissions.canPublishAudio(self.stageStatus)
    }

    /**
     * Used to check if it is legible to publish video on the room by self
     */
    fun canPublishVideo(): Boolean {
        if (meetingType === DyteMeetingType.GROUP_CALL) {
            return self.permissions.media.canPublishVideo
        }
        return self.permissions.canPublishVideo(self.stageStatus)
    }

    /**
     * Stops publishing camera video
     */
    suspend fun disableVideo(): Result<Unit, DyteError> {
        // Unlike disableAudio, video state is updated locally whether or not the room is joined,
        // and no room-node message is sent.
        DyteLogger.info("DyteSelf.disableVideo")
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.info("DyteSelf::disableVideo::cannot disable video in a $meetingType")
            return Result.Failure(DyteError(SelfErrorCodes.Video_Prod_Not_Supported, "cannot disable video in a $meetingType"))
        }

        if (!self.videoEnabled) {
            DyteLogger.info("DyteSelf::disableVideo::video is already disabled")
            return Result.Success(Unit)
        }
        sfuUtils?.muteSelfVideo()
        // The camera pauses as enableVideo's resumeVideo resumes it.
        mediaUtils?.stopVideo()

        self._videoEnabled = false
        // The track is cleared so readers of self stop rendering the stale camera track.
        self._videoTrack = null
        emitEvent {
            onVideoUpdate(false)
        }
        participantController.onVideoUpdate(self)

        return Result.Success(Unit)
    }

    /**
     * Returns a VideoView with a track pointing to self-preview video.
     */
    fun getSelfPreview(): VideoView {
        // Throws instead of returning a Result, so callers must check the meeting type or catch
        // IllegalStateException.
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.warn("SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting")
            throw IllegalStateException("SelfPreview not available in a $meetingType meeting")
        }

        return videoUtils?.getSelfPreview()
            ?: run {
                DyteLogger.error("SelfController::getSelfPreview::videoUtils is null")
                throw IllegalStateException("Failed to get SelfPreview")
            }
    }

    /**
     * Start publishing the camera video
     */
    suspend fun enableVideo(): Result<Unit, DyteError> {
        DyteLogger.info("DyteSelf.enableVideo")
        // Check order matches enableAudio: meeting type, camera permission, already enabled,
        // publish rules.
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.info("DyteSelf::enableVideo::cannot enable video in a $meetingType")
            return Result.Failure(DyteError(SelfErrorCodes.Video_Prod_Not_Supported, "cannot enable video in a $meetingType"))
        }

        if (!permissionController.isPermissionGranted(PermissionType.CAMERA)) {
            DyteLogger.info("DyteSelf.enableVideo::camera permission not granted")
            return Result.Failure(DyteError(SelfErrorCodes.Video_Not_Permitted, "cannot enable video in a $meetingType"))
        }

        if (self.videoEnabled) {
            DyteLogger.info("DyteSelf.enableVideo::already enabled")
            return Result.Success(Unit)
        }
        if (!canPublishVideo()) {
            DyteLogger.info("DyteSelf.enableVideo::not permitted")
            return Result.Failure(DyteError(SelfErrorCodes.Video_Not_Allowed))
        }
        // The flag is set before the SFU and camera calls. Those calls run even when the room is
        // not joined, each skipped only if its utility is null.
        self._videoEnabled = true
        sfuUtils?.unmuteSelfVideo()
        mediaUtils?.resumeVideo()
        emitEvent {
            onVideoUpdate(true)
        }
        participantController.onVideoUpdate(self)
        return Result.Success(Unit)
    }

    /**
     * Method to set Audio Device.
     */
    fun setDevice(dyteAudioDevice: DyteAudioDevice) {
        // Has no meeting-type or permission check. With no mediaUtils it only logs.
        DyteLogger.info("DyteSelf.setDevice.audio.${dyteAudioDevice.type.displayName}")
        mediaUtils?.setAudioDevice(dyteAudioDevice)
    }

    /**
     * Method to get all the available audio devices.
     * @return List<DyteAudioDevice> of all available audio devices including inbuilt mic, external mic or Headsets etc.
     */
    fun getAudioDevices(): List<DyteAudioDevice> {
        // A missing mediaUtils throws here, whereas getSelectedAudioDevice returns null in the
        // same case.
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.warn("DyteSelf::getAudioDevices::audio devices not available in a $meetingType meeting")
            throw IllegalStateException("AudioDevices not available in a $meetingType meeting")
        }

        return mediaUtils?.getAudioDevices()
            ?: run {
                DyteLogger.error("DyteSelf::getAudioDevices::mediaUtils is null")
                throw IllegalStateException("Failed to get AudioDevices")
            }
    }

    fun getSelectedAudioDevice(): DyteAudioDevice? {
        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.warn("DyteSelf::getSelectedAudioDevice::audio devices not available in a $meetingType meeting")
            return null
        }

        return mediaUtils?.getSelectedAudioDevice()
    }

    fun getVideoDevices(): List<DyteVideoDevice> {
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.error("DyteSelf::getVideoDevices::video devices not available in a $meetingType meeting")
            throw IllegalStateException("Video devices not available in a $meetingType meeting")
        }

        return mediaUtils?.getVideoDevices()
            ?: run {
                DyteLogger.error("DyteSelf::getVideoDevices::mediaUtils is null")
                throw IllegalStateException("Failed to get Video devices")
            }
    }

    /**
     * Unlike the audio overload, this is gated by canPublishVideo, and a refused call emits
     * nothing.
     */
    fun setDevice(dyteVideoDevice: DyteVideoDevice) {
        if (!canPublishVideo()) {
            DyteLogger.info("DyteSelf.setDevice::not permitted")
            return
        }
        DyteLogger.info("DyteSelf.setDevice.video.${dyteVideoDevice.type.displayName}")
        mediaUtils?.setVideoDevice(dyteVideoDevice)
        emitEvent {
            onVideoDeviceChanged(
                getSelectedVideoDevice()
                    ?: run {
                        // Listeners always get a non-null device, and this placeholder with an
                        // UNKNOWN type stands in when none is selected.
                        DyteVideoDevice("", VideoDeviceType.UNKNOWN)
                    },
            )
        }
    }

    fun getSelectedVideoDevice(): DyteVideoDevice? {
        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.warn("DyteSelf::getSelectedVideoDevice::video devices not available in a $meetingType meeting")
            return null
        }

        return mediaUtils?.getSelectedVideoDevice()
    }

    /**
     * Every event is followed by onUpdate(self), so listeners see two callbacks per change. Both
     * calls must use super, because calling this.emitEvent for onUpdate would recurse forever.
     */
    override fun emitEvent(event: DyteSelfEventsListener.(DyteSelfEventsListener) -> Unit) {
        super.emitEvent(event)
        super.emitEvent {
            onUpdate(self)
        }
    }

    /**
     * This and the following overrides forward to InternalEvents' default bodies, and the
     * qualified super names which supertype's implementation runs.
     */
    override fun connectToRoomNode() {
        super<InternalEvents>.connectToRoomNode()
    }

    override fun disconnectFromRoomNode() {
        super<InternalEvents>.disconnectFromRoomNode()
    }

    override fun connectMedia() {
        super<InternalEvents>.connectMedia()
    }

    override fun disconnectMedia() {
        super<InternalEvents>.disconnectMedia()
    }

    override fun createProducers() {
        super<InternalEvents>.createProducers()
    }

    override fun closeProducers() {
        super<InternalEvents>.closeProducers()
    }
}
