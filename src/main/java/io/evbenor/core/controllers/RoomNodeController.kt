/*
 * Connects the client to a meeting's room node over a socket and joins it. After init registers
 * socket and internal-event listeners and starts a background ICE-server fetch, joinRoom asks for
 * room state, router RTP capabilities and a JOIN_ROOM reply. It then builds a receive WebRTC
 * transport, and also a send transport for participants who join the media room. The join's
 * success and failure callbacks are kept in fields and run once on MainScope. They are cleared
 * after they run, by leaveRoom, or by a waitlist rejection. A waitlisted JOIN_ROOM reply stops the
 * join partway, and a later connectMedia event runs joinRoom again.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Implements both IRoomNodeController and InternalEvents. Each InternalEvents override here first
 * calls the interface default through super<InternalEvents> and then does its own work.
 */
internal class RoomNodeController(
    controllerContainer: IControllerContainer,
    private val mediaUtils: IDyteCommonMediaUtils
) : BaseController(controllerContainer), IRoomNodeController, InternalEvents {

    /**
     * Assigned only by the coroutine that init launches. getICEServers turns a failed fetch into
     * an empty list, so that coroutine still assigns a value.
     */
    private lateinit var iceServers: List<IceServerData>
    private lateinit var jsonParser: Json
    /**
     * Set by _joinRoom and used twice: in the JOIN_ROOM payload and in connectToMediaConsumption,
     * which loads it into the media-soup utils. It therefore depends on _joinRoom having succeeded
     * first.
     */
    private lateinit var routerCapabilities: RouterCapabilitiesModel
    private lateinit var roomState: WebSocketRoomStateModel

    private lateinit var webRtcCreateTransportModelConsumer: WebRtcCreateTransportModel
    private lateinit var webRtcCreateTransportModelProducer: WebRtcCreateTransportModel
    /**
     * The last JOIN_ROOM reply. It is internal, and the non-media branch of joinRoom reads it
     * again after _joinRoom sets it.
     */
    internal lateinit var joinRoomModel: WebSocketJoinRoomModel

    /**
     * Kept across calls. joinRoom stores new callbacks only while these are null, so the first
     * caller's pair stays until it fires or leaveRoom clears it.
     */
    private var onRoomJoined: (() -> Unit)? = null
    private var onRoomJoinFailed: ((error: DyteError) -> Unit)? = null

    override fun connectToRoomNode() {
        super<InternalEvents>.connectToRoomNode()
        // Connect and join run in one coroutine, so joinRoom starts only after connect returns. It
        // is called here without callbacks.
        serialScope.launch {
            controllerContainer.roomNodeSocketService.connect()
            joinRoom()
        }
    }

    override fun disconnectFromRoomNode() {
        super<InternalEvents>.disconnectFromRoomNode()
        // Blocks the calling thread until leaving the call, closing the socket and clearing join
        // state have all finished, in that order, on serialScope's context.
        runBlocking(serialScope.coroutineContext) {
            controllerContainer.sfuUtils.leaveCall()
            controllerContainer.roomNodeSocketService.disconnect()
            leaveRoom()
        }
    }

    override fun onWaitlistEntryRejected() {
        super<InternalEvents>.onWaitlistEntryRejected()
        // Runs the failure callback once on the main scope. The field is cleared right after the
        // launch, and the launched coroutine still holds the callback in it, so a later failure in
        // joinRoom cannot call it again.
        onRoomJoinFailed?.let {
            MainScope().launch {
                callRoomJoinFailedAfterWaitlistRejected(it)
            }
            onRoomJoinFailed = null
        }
    }

    override fun init() {
        // Must be assigned before any encodeToJsonElement call in the transport and join helpers.
        jsonParser = BaseApiService.json
        setupMediaListeners()
        controllerContainer.roomNodeSocketService
            .addMessageEventListener(
                InboundMeetingEventType.WEB_SOCKET_STARTED_PRESENTING,
                MediaConnectListener(this)
            )
        controllerContainer.roomNodeSocketService
            .addMessageEventListener(
                InboundMeetingEventType.WEB_SOCKET_STOPPED_PRESENTING,
                MediaDisableListener(this)
            )

        controllerContainer.roomNodeSocketService
            .addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_KICKED,
                object : SocketMessageEventListener {
                    // When kicked, media is disposed and the self controller is notified.
                    // leaveRoom then resets _roomJoined and drops any pending join callbacks.
                    override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                        mediaUtils.dispose()
                        controllerContainer.selfController.onRemovedFromMeeting()
                        leaveRoom()
                    }
                })
        // Launched but not awaited, so init returns before iceServers is set.
        serialScope.launch {
            try {
                iceServers = getICEServers()
            } catch (e: Exception) {
                DyteLogger.error("RoomNodeController::init::ice_server_fetch_failed", e)
            }
        }
    }

    /**
     * Takes one of two paths, chosen by shouldJoinMediaRoom. The media path joins the room, builds
     * receive then send transports, and sets up the self track and audio. The other path builds
     * only a receive transport, or, in a livestream, skips the room-node join entirely. Any
     * exception from either path is caught below.
     */
    override suspend fun joinRoom(
        onRoomJoined: (() -> Unit)?,
        onRoomJoinFailed: ((error: DyteError) -> Unit)?
    ): Unit = withContext(serialScope.coroutineContext) {
        try {
            DyteLogger.info("SelfController.joinRoom")
            // Only fills empty slots, so a retry without callbacks keeps the ones from the first
            // call.
            if (this@RoomNodeController.onRoomJoined == null)
                this@RoomNodeController.onRoomJoined = onRoomJoined
            if (this@RoomNodeController.onRoomJoinFailed == null)
                this@RoomNodeController.onRoomJoinFailed = onRoomJoinFailed

            if (controllerContainer.selfController.self.shouldJoinMediaRoom()) {
                getRoomState()
                _joinRoom()
                // A waitlisted user stops here with the callbacks still stored, so a later rejoin
                // can fire them or onWaitlistEntryRejected can fail them.
                if (controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING) {
                    return@withContext
                }
                // The receive transport must come first because it loads routerCapabilities into
                // the media-soup utils before any transport is created.
                connectToMediaConsumption()
                connectToMediaProduction()
                DyteLogger.info("room state processed")
                DyteLogger.info("can produce audio ? ${controllerContainer.selfController.canPublishAudio()} } video ? ${controllerContainer.selfController.canPublishVideo()}")
                // If sfuUtils is not an IDyteMediaSoupUtils, the fallback Pair(null, null) sets
                // the self video track to null. Only the pair's second element is used.
                val selfTracks =
                    (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.selfTrack
                        ?: Pair(null, null)
                val self: DyteSelfParticipant = controllerContainer.selfController.self
                self._videoTrack = selfTracks.second
                controllerContainer.selfController._roomJoined = true

                if (self.audioEnabled) {
                    // The local SFU unmute runs only when getIsHive() returns exactly false. The
                    // UN_MUTE_SELF_AUDIO message below is sent whenever audio is enabled.
                    if (controllerContainer.metaController.getIsHive() == false) {
                        controllerContainer.sfuUtils.unmuteSelfAudio()
                    }
                    controllerContainer.roomNodeSocketService
                        .sendMessage(OutboundMeetingEventType.UN_MUTE_SELF_AUDIO, null)
                }
                if (controllerContainer.metaController.meetingType == DyteMeetingType.LIVESTREAM) {
                    controllerContainer.liveStreamController.loadData()
                }
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomJoined(
                        controllerContainer.selfController.self
                    )
                )
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)
                DyteLogger.info("joined!")
                // In a webinar, the stage is joined only after the joined and meta events have
                // fired.
                if (controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR) controllerContainer.stageController.join()
                controllerContainer.pollsController.loadPolls()
                controllerContainer.chatController.loadChatMessages()
                controllerContainer.platformUtilsProvider.getMediaUtils().routeAudioFromSpeakerphone()
                controllerContainer.participantController.setPage(0)
                // Fires the join callback once on the main scope and clears the field, so later
                // connectMedia rejoins do not fire it again.
                this@RoomNodeController.onRoomJoined?.let {
                    MainScope().launch {
                        callRoomJoinedCallback(it)
                    }
                    this@RoomNodeController.onRoomJoined = null
                }
            } else {
                // Speaker routing happens first on this path, even in a livestream, which never
                // joins the room node here.
                controllerContainer.platformUtilsProvider.getMediaUtils().routeAudioFromSpeakerphone()
                // Outside a livestream, a participant who does not join the media room still joins
                // the room and receives media, but gets no send transport.
                if (controllerContainer.metaController.meetingType != DyteMeetingType.LIVESTREAM) {
                    getRoomState()
                    _joinRoom()
                    if (controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING) {
                        return@withContext
                    }
                    controllerContainer.selfController._roomJoined = true
                    connectToMediaConsumption()
                    controllerContainer.participantController.handleRoomJoined(joinRoomModel)
                    controllerContainer.participantController.setPage(0)
                }
                // Checked again because the livestream case skips the check inside the if block
                // above. In that case, the status comes from whatever set it earlier.
                if (controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING) {
                    return@withContext
                }
                controllerContainer.pollsController.loadPolls()
                controllerContainer.chatController.loadChatMessages()
                controllerContainer.eventController
                    .triggerEvent(
                        DyteEventType.OnMeetingRoomJoined(
                            controllerContainer.selfController.self
                        ),
                    )
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)
                this@RoomNodeController.onRoomJoined?.let {
                    MainScope().launch {
                        callRoomJoinedCallback(it)
                    }
                    this@RoomNodeController.onRoomJoined = null
                }
            }
        } catch (e: Exception) {
            // Reached by transport-creation and join errors, by failed casts of reply payloads,
            // and by any other exception in the steps above. Listeners get OnMeetingRoomJoinFailed
            // before the stored failure callback runs.
            DyteLogger.error("RoomNodeController::join_room_error", e)
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoinFailed(
                    e
                )
            )
            this@RoomNodeController.onRoomJoinFailed?.let {
                MainScope().launch {
                    callRoomJoinFailedCallback(it)
                }
                this@RoomNodeController.onRoomJoinFailed = null
            }
        }
    }

    /**
     * Clears the joined flag and both callbacks, so the next joinRoom call stores fresh callbacks.
     */
    override fun leaveRoom() {
        controllerContainer.selfController._roomJoined = false
        onRoomJoinFailed = null
        onRoomJoined = null
    }

    /**
     * Any API exception is logged and turned into an empty list, so transports are then created
     * with no ICE servers.
     */
    private suspend fun getICEServers(): List<IceServerData> {
        return try {
            controllerContainer.apiClient.getICEServers().iceServers
        } catch (e: Exception) {
            DyteLogger.error("DyteLog: RoomNodeController::getICEServers::failed", e)
            listOf()
        }
    }

    private fun setupMediaListeners() =
        controllerContainer.internalEventEmitter.addListener(object : InternalEvents {
            override fun connectMedia() {
                val waitlisted =
                    controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING
                // A joined or waitlisted user destroys all video views and then runs the whole
                // joinRoom sequence again. A waitlisted user passes here even though _roomJoined
                // is still false.
                if ((controllerContainer.selfController._roomJoined || waitlisted)) {
                    controllerContainer.platformUtilsProvider.getVideoUtils().destroyAll()
                    serialScope.launch { this@RoomNodeController.joinRoom() }
                }
            }

            override fun disconnectMedia() {
                if (controllerContainer.selfController._roomJoined) {
                    // Leaving the call is launched and not awaited, so video views are destroyed
                    // while the leave may still be running.
                    serialScope.launch { controllerContainer.sfuUtils.leaveCall() }
                    controllerContainer.platformUtilsProvider.getVideoUtils().destroyAll()
                }
            }

            override fun connectToRoomNode() {
                super<InternalEvents>.connectToRoomNode()
            }

            override fun disconnectFromRoomNode() {
                super<InternalEvents>.disconnectFromRoomNode()
            }

            override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
                super<InternalEvents>.onRoomJoined(webSocketJoinRoomModel)
            }

            override fun onWaitlistEntryAccepted() {
                super<InternalEvents>.onWaitlistEntryAccepted()
            }

            override fun onWaitlistEntryRejected() {
                super<InternalEvents>.onWaitlistEntryRejected()
            }

            override fun createProducers() {
                super<InternalEvents>.createProducers()
            }

            override fun closeProducers() {
                super<InternalEvents>.closeProducers()
            }
        })

    /**
     * Asks the room node for a send transport. The request's flags differ from the consumer
     * request only in their second and third values. A non-success reply is ignored without
     * logging, and no send transport is created.
     */
    override suspend fun connectToMediaProduction() {
        val producerResponse =
            controllerContainer.roomNodeSocketService.sendPacket(
                OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                jsonParser.encodeToJsonElement(
                    CreateWebRTCTransportPayloadRequestModel.serializer(),
                    CreateWebRTCTransportPayloadRequestModel(false, true, false),
                )
            )
        if (producerResponse is Result.Success) {
            val packet =
                controllerContainer.socketMessageResponseParser
                    .parseResponse(producerResponse.value)
            // An unchecked cast: a reply payload of another type throws ClassCastException, which
            // joinRoom's catch turns into a join failure.
            webRtcCreateTransportModelProducer =
                packet.payload as WebRtcCreateTransportModel
            (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportProd(
                webRtcCreateTransportModelProducer,
                iceServers
            )
            DyteLogger.info("created produce transport")

        }
    }

    /**
     * Loads router capabilities into the media-soup utils before creating the receive transport,
     * so it requires routerCapabilities from _joinRoom. When sfuUtils is not an
     * IDyteMediaSoupUtils, the packet is still sent but no transport is built.
     */
    private suspend fun connectToMediaConsumption() {
        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.loadRouterRtpCapabilities(
            routerCapabilities
        )
        val consumerResponse =
            controllerContainer.roomNodeSocketService.sendPacket(
                OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                jsonParser.encodeToJsonElement(
                    CreateWebRTCTransportPayloadRequestModel.serializer(),
                    CreateWebRTCTransportPayloadRequestModel(false, false, true),
                )
            )

        if (consumerResponse is Result.Success) {
            val packet =
                controllerContainer.socketMessageResponseParser
                    .parseResponse(consumerResponse.value)
            webRtcCreateTransportModelConsumer =
                packet.payload as WebRtcCreateTransportModel
            (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportRecv(
                webRtcCreateTransportModelConsumer,
                iceServers
            )
            DyteLogger.info("created receive transport")

        } else if (consumerResponse is Result.Failure) {
            DyteLogger.info("receive transport creation got failed")
        }
    }

    /**
     * A failed GET_ROOM_STATE leaves roomState unchanged and throws nothing, so the join goes on
     * without room-state handling.
     */
    private suspend fun getRoomState() {
        val roomStateResponse =
            controllerContainer.roomNodeSocketService
                .sendPacket(
                    OutboundMeetingEventType.GET_ROOM_STATE,
                    null
                )
        if (roomStateResponse is Result.Success) {
            val packet =
                controllerContainer.socketMessageResponseParser
                    .parseResponse(roomStateResponse.value)
            roomState = packet.payload as WebSocketRoomStateModel
            DyteLogger.info("room state received")
            // The chat room UUID is set only for a non-blank value, so a blank UUID in the reply
            // keeps whatever chatController already has.
            if (roomState.roomState.roomUUID.isNotBlank()) {
                controllerContainer.chatController.setRoomUUID(roomState.roomState.roomUUID)
            }
            controllerContainer.participantController.handleRoomState(roomState)
        }
    }

    /**
     * Sends two requests in order. A failure on either one throws, which ends joinRoom through its
     * catch. A capability reply that is neither Success nor Failure returns early, before
     * JOIN_ROOM is sent.
     */
    private suspend fun _joinRoom() {
        val routerCapabilitiesResponse = controllerContainer
            .roomNodeSocketService.sendPacket(
                OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES,
                null
            )
        if (routerCapabilitiesResponse is Result.Success) {
            val packet =
                controllerContainer.socketMessageResponseParser
                    .parseResponse(routerCapabilitiesResponse.value)
            routerCapabilities = packet.payload as RouterCapabilitiesModel
            DyteLogger.info("received and processed router capabilities")
        } else if (routerCapabilitiesResponse is Result.Failure) {
            DyteLogger.info("Not able to fetch Router Capabilities")
            throw Exception("Failed to fetch router capabilities")
        } else {
            return
        }
        val joinRoomPayload = JoinRoomPayloadRequestModel()
        with(joinRoomPayload) {
            device = Device(osName = controllerContainer.platformUtilsProvider.getPlatformUtils().getOsName(), osVersion = controllerContainer.platformUtilsProvider.getPlatformUtils().getOsVersion())
            displayName = controllerContainer.selfController.self.name
            // The flag is inverted: a user with audio enabled joins with audioMuted set to false.
            audioMuted = !controllerContainer.selfController.self.audioEnabled
            // The capabilities just fetched are sent back in the JOIN_ROOM payload.
            rtpCapabilities = routerCapabilities
        }
        val joinRoomResponse =
            controllerContainer.roomNodeSocketService
                .sendPacket(
                    OutboundMeetingEventType.JOIN_ROOM,
                    jsonParser.encodeToJsonElement(
                        JoinRoomPayloadRequestModel.serializer(),
                        joinRoomPayload
                    )
                )
        if (joinRoomResponse is Result.Success) {
            val packet =
                controllerContainer.socketMessageResponseParser
                    .parseResponse(joinRoomResponse.value)
            joinRoomModel = packet.payload as WebSocketJoinRoomModel
            DyteLogger.info("join room done! -> $joinRoomModel")
            // Marks self as WAITING and notifies listeners, then returns before _roomJoined is
            // set. joinRoom sees the WAITING status and stops.
            if (joinRoomModel.waitlisted) {
                DyteLogger.info("aww snap, I'm in waiting room!")
                controllerContainer.selfController.self._waitListStatus = WaitListStatus.WAITING
                controllerContainer.selfController.emitEvent(SelfWaitlistedNotifier)
                return
            }
            // Set here and again in joinRoom, so other code sees the room as joined before any
            // transport exists.
            controllerContainer.selfController._roomJoined = true
            val self = controllerContainer.selfController.self
            self._stageStatus = StageStatus.fromWebsocketStageStatus(joinRoomModel.stageStatus)
            controllerContainer.participantController.handleRoomJoined(joinRoomModel)
            // Other InternalEvents listeners receive the same reply that participantController has
            // just handled.
            controllerContainer.internalEventEmitter.emitEvent {
                it.onRoomJoined(joinRoomModel)
            }
            // A missing startedAt only logs a warning. The meeting start timestamp is left as it
            // was.
            joinRoomModel.startedAt?.let {
                controllerContainer.metaController.setMeetingStartedTimestamp(
                    it
                )
            } ?: run {
                DyteLogger.warn("RoomNode::joinRoom::started at time is null")
            }
        } else if (joinRoomResponse is Result.Failure) {
            DyteLogger.info("Not able to fetch Join room response.")
            // A failed JOIN_ROOM throws so that joinRoom reports a join failure and not a silent
            // stop.
            throw Exception("Failed to send JOIN_ROOM to Room node")
        }
    }
}
