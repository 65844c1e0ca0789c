/*
 * Runs a meeting's join and media life cycle over a socket service and a media hub. joinRoom sends
 * the room join request and stops at the waitlist if asked to wait; otherwise it joins the media
 * room, sets up transports, creates producers and consumes the producers already in the room.
 * Broadcast listeners then keep peerProducers, consumers, pins and participant state in step with
 * other peers, but most of them act only while roomJoined is true. Events from
 * hiveUtils.observerFlow drive transport reconnects and rate-limited rejoins, and transportMutex
 * keeps those from running at the same time as a join. Work launched here runs on one dedicated
 * thread, and success or failure callbacks are delivered once on the main scope.
 */
@file:OptIn(ExperimentalTime::class)

package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.hive.HiveNodeSocketHandler
import io.evbenor.core.media.IDyteHive
import io.evbenor.core.media.ProducerType
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.room.RoomSocketHandler
import io.evbenor.core.room.RoomStageState
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerFlags
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.utils.JsonUtils
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtpTransceiverDirection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import media.ProducerKind
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.MediaRoomTerminationBroadcastResponse
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.RoomParticipants
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse

import socket.room.BroadcastMessage
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.PeerInfoResponse
import socket.room.RoomInfoResponse

/**
 * Takes the hub socket handler for media-room requests and broadcasts, the socket service for
 * room-level requests, and the room socket handler for stage state; everything else comes from
 * controllerContainer.
 */
internal class HiveController(controllerContainer: IControllerContainer,
                     private val socketHandler: HiveNodeSocketHandler,
    private val json: Json,
    private val socketService: ISockratesSocketService,
    private val roomSocketHandler: RoomSocketHandler) : BaseController(controllerContainer), IRoomNodeController,
    InternalEvents {

    /**
     * Read from metaController on each access, so it follows any change made there; broadcast
     * handlers compare it against participant ids to ignore this client's own events.
     */
    internal val peerId: String
        get() = controllerContainer.metaController.peerId

    /**
     * The container's participants, where the broadcast handlers look peers up.
     */
    val participants: DyteRoomParticipants
        get() = controllerContainer.participants

    internal val logger: DyteLogger = DyteLogger
    private var iceServers: List<IceServerData>? = null

    /**
     * Built lazily on first use by HiveUtilsProvider, so the container must be ready by the time
     * any method here touches hiveUtils.
     */
    internal val hiveUtils: IDyteHive by lazy(HiveUtilsProvider(controllerContainer))

    /**
     * Every producer this client knows of, whether or not it is being consumed; activatePeer and
     * deactivatePeer read it, and reset replaces it with an empty list on join, rejoin and
     * disconnect.
     */
    private var peerProducers : MutableList<PeerProducerMeta> = mutableListOf()

    //param
    private val maxPreferredStreams = 6
    /**
     * Peers that consumePeer has already consumed; consumePeer skips a peer found here unless
     * forced, and it is cleared on reset and when the receiving transport is rebuilt.
     */
    private var activatedProducingPeerIds = mutableSetOf<String>()
    /**
     * Gate for most broadcast handlers: set at the end of a successful completeJoinRoom and
     * cleared by leaveRoom.
     */
    internal var roomJoined = false

    //params & callbacks
    private var roomJoiningInProgress : Boolean = false
    /**
     * All coroutines launched here share this one thread, so they run one at a time, in the order
     * they were launched.
     */
    private val coroutineScope = CoroutineScope(newSingleThreadContext("HiveController"))

    /**
     * Pending join callbacks; each one is called at most once and then set to null, and joinRoom
     * only fills a slot that is currently empty.
     */
    private var onRoomJoined: (() -> Unit)? = null
    private var onRoomJoinFailed: ((error: DyteError) -> Unit)? = null

    /**
     * Set on the first completed join and never cleared here, so room-termination broadcasts still
     * get handled after leaveRoom has reset roomJoined.
     */
    private var onceJoined : Boolean = false
    /**
     * Counts rejoins started from the "rejoin" event; more than three blocks further unforced
     * rejoins.
     */
    private var totalRejoinCount: Int = 0
    /**
     * Time of the last rejoin that passed the throttle in reJoinRoom; null until the first one.
     */
    private var lastRejoinTime: Instant? = null
    /**
     * Held around joinMediaRoom in joinRoom and reJoinRoom and around reconnectTransport, so a
     * join and a transport rebuild never overlap.
     */
    private val transportMutex = Mutex(false)

    /**
     * The observer-flow collector is launched first, then media listeners and socket broadcast
     * subscriptions are registered; none of this joins the room, which happens through
     * connectToRoomNode or connectMedia.
     */
    override fun init() {
        coroutineScope.launch{
            handleHiveInternalEvents()
        }

        setupMediaListeners()
        handleSocketEvents()
    }

    private fun setupMediaListeners() {
        controllerContainer.internalEventEmitter.addListener(MediaInternalEvents())
    }

    /**
     * A waitlisted join keeps its callbacks; turned away from the waiting room, the caller hears
     * the join failed (once, on the main scope).
     */
    override fun onWaitlistEntryRejected() {
        onRoomJoinFailed?.let {
            MainScope().launch { callRoomJoinFailedAfterWaitlistRejected(it) }
            onRoomJoinFailed = null
        }
    }

    /**
     * Joins in two stages: a room-level JOIN_ROOM request over the socket service, then
     * joinMediaRoom under transportMutex. A waitlisted answer stops after the first stage, and any
     * exception becomes an OnMeetingRoomJoinFailed event.
     */
    override suspend fun joinRoom(
        onRoomJoined: (() -> Unit)?,
        onRoomJoinFailed: ((DyteError) -> Unit)?,
    ) {
        //first extract the callbacks, only if none are pending yet
        if (this.onRoomJoined == null) this.onRoomJoined = onRoomJoined
        // A second call while an earlier join is still pending, for example after a waitlist,
        // keeps the earlier callbacks rather than the new ones.
        if (this.onRoomJoinFailed == null) this.onRoomJoinFailed = onRoomJoinFailed

        val peerId = controllerContainer.metaController.peerId
        val selfDisplayName = controllerContainer.selfController.self.name

        val userId = controllerContainer.selfController.self.userId

        try {
            //set room id to empty
            controllerContainer.metaController.roomUuid = ""
            val joinRequest = JoinRoomRequest(
                peer = Peer(
                    peer_id = peerId,
                    user_id = userId,
                    display_name = selfDisplayName,
                ),
                socket_context = controllerContainer.metaController.roomUuid,
            )
            // The request is encoded with its protobuf adapter, and the reply is decoded the same
            // way as a PeerInfoResponse.
            val joinRequestenc = JoinRoomRequest.ADAPTER.encode(joinRequest)
            val response = socketService.requestResponse(SocketServiceUtils.RoomEvent.JOIN_ROOM.id, joinRequestenc)

            if (response == null) {
                logger.error("HiveController::joinRoom::socket response is null")
                throw Exception("Failed to join room")
            }

            val peerInfoResponse = PeerInfoResponse.ADAPTER.decode(response)

            //update waitlist status and emit waitlist event
            val isSelfWaitlisted = peerInfoResponse.peer?.waitlisted?: false

            // A waitlisted self gets status WAITING and a notifier, and the join ends here with
            // both callbacks still pending; the waitlist rejection path or a later joinRoom
            // settles them.
            if (isSelfWaitlisted) {
                logger.info("HiveController::joinRoom::self is waitlisted")
                controllerContainer.selfController.self._waitListStatus = WaitListStatus.WAITING
                controllerContainer.selfController.emitEvent(SelfWaitlistedNotifier)
                return
            }

            // A failed timestamp load is only logged; the join goes on without a meeting start
            // time.
            val loadTimestampRes = loadMeetingStartedTimestamp()
            if (loadTimestampRes is Result.Failure) {
                logger.error("HiveController::joinRoom::failed to load meeting started timestamp", loadTimestampRes.value)
            }

            // Participant state is told the room-level join finished before the media room join
            // begins.
            controllerContainer.participantController.handleSocketServiceRoomJoined()

            transportMutex.withLock {
                joinMediaRoom()
            }

        } catch (e: Exception) {
            logger.error("HiveController::joinRoom", cause = e)
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoinFailed(e)
            )
        }
    }

    /**
     * Clears any old transport and the producer bookkeeping, then runs the three media steps in
     * order. Each step needs the one before it: transports need the media room join, and
     * completion needs transports to exist for producers and consumers.
     */
    private suspend fun joinMediaRoom(rejoining: Boolean = false) {
        hiveUtils.cleanupTransport()
        reset()
        // While this is true, "rejoin" events that are not forced are ignored, and
        // reconnectTransport does nothing until roomJoined is set.
        roomJoiningInProgress = true
        logger.info("HiveController: Join room started")
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
        try {
            //1. joining media room
            val displayName = controllerContainer.selfController.self.name
            socketHandler.joinRoom(displayName = displayName, rejoining = rejoining)
            //2. creating WebRtcTransports
            hiveUtils.setupTransports()

            //3. completing the room join
            completeJoinRoom()
        } catch (e: Exception) {
            logger.error("HiveController: Error on sending join room request: $e")
            controllerContainer.eventController
                .triggerEvent(DyteEventType.OnMeetingRoomJoinFailed(e))
        }
    }

    /**
     * Finishes the join in this order: get stage state, complete on the hub, hand the room model
     * to participants, share local mic and camera, apply selected peers, fire joined events,
     * consume the producers already in the room, and load polls and chat. Any exception triggers
     * OnMeetingRoomJoinFailed and calls the failure callback once.
     */
    internal suspend fun completeJoinRoom() {
        try {

            // Failing to get stage state is tolerated: a null state makes createOldJoinRoomModel
            // put self and every participant off stage.
            val stageState = try {
                roomSocketHandler.getRoomStageState()
            } catch (e: Exception) {
                logger.warn("HiveController::completeJoinRoom::getRoomStageState failed -> ${e.message}")
                null
            }
            // A null completion response throws here and goes down the same failure path as any
            // other error.
            val peerJoinCompleteResponse = socketHandler.completeJoinRoom()!!
            controllerContainer.selfController._roomJoined = true

            val oldSocketJoinRoomModel = createOldJoinRoomModel(peerJoinCompleteResponse, stageState)

            controllerContainer.participantController.handleRoomJoined(oldSocketJoinRoomModel)
            // Only the first pinned id is applied; if there are none, null is passed.
            controllerContainer.participantController.onPinPeer(peerJoinCompleteResponse.room_state?.pinned_peer_ids?.firstOrNull())
            controllerContainer.internalEventEmitter.emitEvent(RoomJoinedModelNotifier(oldSocketJoinRoomModel))
            roomJoiningInProgress = false
            roomJoined = true

            onceJoined = true

            val meetingConfig = controllerContainer.metaController.meetingConfig
            // The mic is shared only when the role may publish audio, the meeting config allows
            // audio and self audio is on; all three must hold.
            if (controllerContainer.selfController.canPublishAudio() && meetingConfig.enableAudio && controllerContainer.selfController.self.audioEnabled) {
                logger.info("HiveController: shareMic completeJoinRoom")
                hiveUtils.shareMic(controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack())
            }
            // Unlike the mic, the camera also needs self to be ON_STAGE, so off-stage participants
            // join without a video producer.
            if (controllerContainer.selfController.canPublishVideo() && controllerContainer.selfController.self._videoEnabled && meetingConfig.enableVideo && controllerContainer.selfController.self.stageStatus === StageStatus.ON_STAGE) {
                logger.info("HiveController: shareCam completeJoinRoom")
                hiveUtils.shareCam(controllerContainer.platformUtilsProvider.mediaUtils.videoTrack)
            }

            //update self video track
            controllerContainer.selfController.self._videoTrack = hiveUtils.selfTrack.second

            //4. Get selected audio peers
            controllerContainer.participantController.onSelectedPeers(WebSocketSelectedPeersModel(peerJoinCompleteResponse.selected_peers?.audio_peers?:emptyList(), peerJoinCompleteResponse.selected_peers?.compulsory_peers))

            if(controllerContainer.metaController.meetingType == DyteMeetingType.LIVESTREAM){
                //load livestream data
                controllerContainer.liveStreamController.loadData()
            }

            //Event - On Meeting Room Joined
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoined(
                    controllerContainer.selfController.self
                )
            )

            controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)

            // Each producer already in the room goes through createConsumer, so it is recorded in
            // peerProducers and consumed right away only if createConsumer's filter lets it
            // through.
            peerJoinCompleteResponse.participants.forEach { participant ->
                participant.producer_states.forEach { producerState ->
                    val producerMeta = PeerProducerMeta(
                        producerState.producer_id,
                        if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                        producerState.pause,
                        producerState.screen_share,
                        participant.peer_id
                    )
                    createConsumer(producerMeta)
                }
            }
            controllerContainer.participantController.refreshGridParticipantsHive()
            controllerContainer.pollsController.loadPolls()
            controllerContainer.chatController.loadChatMessages()

            controllerContainer.platformUtilsProvider.mediaUtils.routeAudioFromSpeakerphone()
            logger.info("HiveController: Join room completed")
            // Callbacks run on the main scope, and the slot is cleared so a later completion
            // cannot call it again.
            onRoomJoined?.let { callback ->
                MainScope().launch{
                    callRoomJoinedCallback(callback)
                }
                onRoomJoined = null
            }
        } catch (e: Exception) {
            logger.error("HiveController: join room failed", cause = e)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinFailed(e))
            onRoomJoinFailed?.let { callback ->
                MainScope().launch{
                    callRoomJoinFailedCallback(callback)
                }
                onRoomJoinFailed = null
            }
        }
    }

    /**
     * Throttled to one rejoin every 5000 ms. If the last rejoin was at t, a call at t+3 s returns
     * at once and a call at t+6 s goes ahead; lastRejoinTime is updated only when a call gets past
     * the throttle.
     */
    internal suspend fun reJoinRoom() {
        val currentTime = Clock.System.now()
        if (lastRejoinTime != null && (currentTime - lastRejoinTime!!)
                .inWholeMilliseconds < 5000
        ) {
            return
        }
        // Marking the join in progress before waiting for the mutex makes later unforced "rejoin"
        // events drop out while this one waits.
        roomJoiningInProgress = true
        reset()
        lastRejoinTime = currentTime

        transportMutex.withLock {
            joinMediaRoom(rejoining = true)
        }
    }

    //ON consumer create
    private fun  createConsumer(producerMeta: PeerProducerMeta) {
        peerProducers.add(producerMeta)
        if(producerMeta.kind == "audio" || producerMeta.screenShare || controllerContainer.participantController.currentActiveGridParticipantsHive.contains(producerMeta.peerId)) {
            //activate create consumer
            logger.info("HiveDebug: handling new consumer")
            coroutineScope.launch {
                hiveUtils.handleNewConsumer(
                    HiveConsumerOptions(
                        transportId = null,
                        producerId = producerMeta.producerId,
                        paused = producerMeta.paused,
                        peerId = producerMeta.peerId,
                        kind = if (producerMeta.kind == "audio") MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video,
                        appData = mutableMapOf("screenShare" to producerMeta.screenShare)
                    )
                )
            }
        }
    }

    /**
     * Registers one listener per broadcast type. Payloads are protobuf-decoded inside each
     * listener, and a decode or handling error is logged and dropped, so one bad message does not
     * stop later ones.
     */
    private fun handleSocketEvents() {

        socketHandler.subscribeToBroadcasts(

            onPeerJoined = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    // Peer joins are handled on the controller thread, and unlike most other
                    // handlers this one does not check roomJoined here.
                    coroutineScope.launch {
                        handlePeerJoinedBroadcast(payload)
                    }
                }
            },

            onPeerProducerCreateBroadcast = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                        if(!roomJoined) return;
                        try {
                            val peerProducerCreateResponse =
                                PeerProducerCreateBroadcastResponse.ADAPTER.decode(payload!!)
                            // This client's own producers are not consumed.
                            if (peerProducerCreateResponse.participant_id == peerId) return;
                            val producerId = peerProducerCreateResponse.producer_state?.producer_id;

                            logger.info("HiveController: Producer created broadcast: ${peerProducerCreateResponse.participant_id}Producer id: $producerId")

                            val peer =
                                participants.joined.find { it.id == peerProducerCreateResponse.participant_id }

                            // A missing participant is only logged; the producer is still recorded
                            // and may still be consumed.
                            if (peer == null) {
                                logger.info("Peer not found for producer $producerId ")
                            }

                            // A missing producer_state throws on the first !! and ends in the
                            // catch below, so the broadcast is ignored.
                            val producerMeta = PeerProducerMeta(
                                producerId = peerProducerCreateResponse.producer_state?.producer_id!!,
                                kind = if (peerProducerCreateResponse.producer_state!!.kind == ProducerKind.AUDIO) "audio" else "video",
                                paused = peerProducerCreateResponse.producer_state!!.pause,
                                screenShare = peerProducerCreateResponse.producer_state!!.screen_share,
                                peerId = peerProducerCreateResponse.participant_id
                            )
                            logger.info("HiveDebug: Producer meta ${producerMeta.kind}")
                            createConsumer(producerMeta)
                    } catch (e: Exception) {
                        logger.info("HiveController: Error in peer producer create broadcast")
                    }
                }
            },

            onPeerProducerToggleBroadcast = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    if(!roomJoined) return;
                    try {
                        val producerToggleResponse = PeerProducerToggleBroadcastResponse.ADAPTER.decode(payload!!)
                        val kind = if (producerToggleResponse.producer_state?.kind === ProducerKind.AUDIO) {
                            MediaStreamTrackKind.Audio
                        } else {
                            MediaStreamTrackKind.Video
                        }

                        // For this client's own producer, a pause from the hub turns off local
                        // audio or video if it is still on locally, and stops there. A resume of
                        // an own producer does not return here and goes through the peer path
                        // below.
                        if (producerToggleResponse.participant_id == peerId) {
                            if (producerToggleResponse.producer_state?.pause!!) {
                                //if audio created toggle locally
                                if (kind === MediaStreamTrackKind.Audio && controllerContainer.selfController.self._audioEnabled) {
                                    coroutineScope.launch {
                                        disableAudioAction()
                                    }
                                } else if (kind === MediaStreamTrackKind.Video && controllerContainer.selfController.self._videoEnabled) {
                                    coroutineScope.launch {
                                        disableVideoAction()
                                    }
                                }
                                return
                            }
                        }

                        logger.info("HiveController: Producer toggle broadcast: ${producerToggleResponse.participant_id} producer id: ${producerToggleResponse.producer_state?.producer_id}")

                        // Toggles for peers not in the joined list are dropped without touching
                        // peerProducers or consumers.
                        val p = participants.joined.find {
                            it.id == producerToggleResponse.participant_id
                        } ?: return

                        //update peer state and trigger appropriate events for client apps
                        if (producerToggleResponse.producer_state!!.kind == ProducerKind.AUDIO) {
                            if (producerToggleResponse.producer_state!!.pause) {
                                controllerContainer.participantController.onPeerAudioMuted(
                                    WebSocketPeerMuteModel(p.id)
                                )
                            } else {
                                controllerContainer.participantController.onPeerAudioUnmuted(
                                    WebSocketPeerMuteModel(p.id)
                                )
                            }
                        }
                        // The lookup matches the toggled producer, not just the first recorded
                        // producer of that peer.
                        val meta = peerProducers.find { i ->
                            i.peerId == producerToggleResponse.participant_id &&
                                i.producerId == producerToggleResponse.producer_state?.producer_id
                        }
                        if (meta != null) {
                            meta.paused = producerToggleResponse.producer_state!!.pause
                        }

                        //check if consumer paused status change is needed
                        val consumers = hiveUtils.consumers.values.filter {
                            it.producerId == producerToggleResponse.producer_state?.producer_id && it.kind === kind
                        }

                        for (consumer in consumers) {
                            if (consumer.paused != producerToggleResponse.producer_state!!.pause) {
                                logger.info("HiveController: Consumer state is mismatched for $")
                                CoroutineScope(Dispatchers.Default).launch {
                                    producerToggleResponse.producer_state?.let {
                                        applyConsumerPauseState(
                                            it, consumer)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        logger.info("HiveController: Error in producer toggle broadcast handler")
                    }
                }
            },

            onSelectedPeers = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    if(!roomJoined) return;
                    try {
                        // The full selection list replaces what participantController had, as
                        // opposed to the diff handler below.
                        val selectedPeersResponse = SelectedPeersResponse.ADAPTER.decode(payload!!)
                        logger.info("HiveController: Selected peers: ${selectedPeersResponse.audio_peers} ${selectedPeersResponse.compulsory_peers}")
                        controllerContainer.participantController.onSelectedPeers(
                            WebSocketSelectedPeersModel(selectedPeersResponse.audio_peers, selectedPeersResponse.compulsory_peers)
                        )
                    } catch (e: Exception) {
                        logger.info("HiveController: Error in selected peer $e")
                    }
                }
            },

            onSelectedPeersDiff = object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if(!roomJoined) return;
                    try {
                        val response = SelectedPeersDiffResponse.ADAPTER.decode(payload!!)
                        // Each diff entry becomes a peer id with its priority and is passed on in
                        // the order received.
                        val peersWithPriority = response.entries.map { entry ->
                            PeerWithPriority(entry.peer_id, entry.priority)
                        }

                        controllerContainer.participantController.onSelectedPeersDiff(peersWithPriority)

                    } catch (e: Exception) {
                        logger.info("HiveController: Error in selected peer diff $e")
                    }
                }
            },
            onPeerLeftBroadcast = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    logger.info("HiveController::onPeerLeaveBroadcast");
                    if(!roomJoined) return
                    try {
                        val peerLeftResponse = PeerLeaveBroadcastResponse.ADAPTER.decode(payload!!)
                        val peerId = peerLeftResponse.participant_id
                        // A broadcast about this client leaving is ignored; only other peers are
                        // removed.
                        if (peerId == this@HiveController.peerId) {
                            return
                        }
                        logger.info("HiveController: Peer left broadcast: $peerId")
                        // runBlocking holds the listener's thread until the peer's media is torn
                        // down, so onPeerLeft is called only after that.
                        runBlocking { handlePeerLeave(peerId) }
                        controllerContainer.participantController.onPeerLeft(WebSocketPeerLeftModel(peerId))
                    } catch (e: Exception) {
                        logger.info("HiveController: Error in peer left broadcast $e")
                    }
                }
            },
            onPeerProducerCloseBroadcast = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    if(!roomJoined) return
                    try {
                        val producerCloseResponse = PeerProducerCloseBroadcastResponse.ADAPTER.decode(payload!!)
                        if (producerCloseResponse.participant_id == peerId) {
                            return
                        }
                        logger.info("HiveController: Producer closed broadcast ${producerCloseResponse.participant_id}")
                        // The closed producer is dropped from peerProducers first, so activatePeer
                        // and deactivatePeer no longer see it even if closing the consumer fails.
                        peerProducers = peerProducers
                            .filter { it.producerId != producerCloseResponse.producer_state!!.producer_id }
                            .toMutableList()

                        val producerId = producerCloseResponse.producer_state!!.producer_id


                        //map producer to consumer
                        val consumerId = hiveUtils.producerIdToConsumerIdMap[producerId]

                        if (consumerId == null) logger.info("HiveController: No consumer found for producer: $producerId")
                        logger.info("HiveController: Closing consumer $consumerId for $producerId")

                        // Blocks the listener's thread until the consumer is closed; a null
                        // consumerId is still passed on after being logged.
                        runBlocking {
                            handlePeerProducerClose(consumerId)
                        }

                        // A closed screen-share producer also ends the peer's screen share, but
                        // only if that peer is still in the joined list.
                        if(producerCloseResponse.producer_state?.screen_share!!){
                            val peer = participants.joined.find { p ->
                                p.id == producerCloseResponse.participant_id
                            }
                            if(peer != null) {
                                controllerContainer.participantController.onPeerScreenSharedEnded(peer)
                            }
                        }
                        logger.info("HiveController: Closed consumer $consumerId")
                        // The producer-to-consumer map entry is removed last, after the consumer
                        // has been closed.
                        hiveUtils.producerIdToConsumerIdMap.remove(producerId)
                    } catch (e: Exception) {
                        logger.info("HiveController: Error on Producer close broadcast $e")
                    }
                }
            },
            onGlobalPeerPinningBroadcast = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    if(!roomJoined) return
                    try {
                        // A null payload is treated as clearing the pin and passes null to
                        // onPinPeer.
                        if (payload != null) {
                            val globalPeerPinningBroadcastResponse = GlobalPeerPinningBroadcastResponse.ADAPTER.decode(payload)
                            val peerId = globalPeerPinningBroadcastResponse.participant_id
                            logger.info("HiveController: Pinning peerId: $peerId")
                            controllerContainer.participantController.onPinPeer(peerId)
                        } else {
                            controllerContainer.participantController.onPinPeer(null)
                        }
                    } catch (e: Exception) {
                        logger.info("HiveController: Error on global peer pin broadcast $e")
                    }
                }
            },
            onBroadcastMessage = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    // Message broadcasts are handled even before the room is joined, as this
                    // listener has no roomJoined check.
                    try {
                        if (payload != null) {
                            val broadcastMessage = BroadcastMessage.ADAPTER.decode(payload)
                            val data: JsonObject =
                                JsonUtils.decodeFromByteString(json, broadcastMessage.payload).jsonObject
                            val dataMap: MutableMap<String, Any?> = HashMap()
                            // Only top-level JSON primitives are kept; nested objects and arrays,
                            // and primitives for which getPrimitiveValue returns null, are left
                            // out of dataMap.
                            for ((key, value) in data) {

                                if (value is JsonPrimitive) {
                                    val dataPrimitiveValue = JsonUtils.getPrimitiveValue(value)
                                    if (dataPrimitiveValue != null) {
                                        dataMap[key] = dataPrimitiveValue
                                    }
                                }
                            }
                            controllerContainer.selfController.emitEvent(
                                RoomMessageNotifier(broadcastMessage, dataMap)
                            )
                        }
                    } catch (e: Exception) {
                        logger.error("HiveController: Error in broadcast message $e")
                    }
                }
            },

            onMediaRoomTerminated = object : SocketServiceEventListener {
                override fun onEvent(
                        event: Int,
                        eventId: String?,
                        payload: ByteArray?
                    ) {
                    // Goes ahead if the room is joined now or was joined at least once, so a
                    // termination after leaveRoom is still handled.
                    if (!roomJoined && !onceJoined) return
                    try {
                        val reason =
                            MediaRoomTerminationBroadcastResponse.ADAPTER.decode(payload!!).reason
                        logger.info("HiveController: media hub terminated with reason: $reason")

                        coroutineScope.launch {
                            handleMediaRoomTermination()
                        }

                    } catch (e: Exception) {
                        logger.info("HiveController: failed to handle MediaRoomTerminationBroadcastResponse: ${e.message}")
                    }
                }
            }
        )

    }




    /**
     * Selects the consumers whose peerId is in the given list, closes them by id, and clears those
     * peers from activatedProducingPeerIds so a later consumePeer is not skipped.
     */
    override suspend fun closeConsumers(peers: List<String>) {
       val consumers = hiveUtils.consumers.filter { i ->
           peers.contains(i.value.peerId)
       }
        val ids = consumers.map { i -> i.value.id }

        peers.forEach { p ->
            activatedProducingPeerIds.remove(p)
        }
        hiveUtils.closeConsumers(ids)
    }

    /**
     * A peer already consumed is skipped unless force is true. The peer is recorded only after
     * hiveUtils.consumePeer returns, so a failed attempt is logged and can be retried.
     */
    override suspend fun consumePeer(producingPeerId: String, force: Boolean?) {

        if(activatedProducingPeerIds.contains(producingPeerId) && !force!!){
            logger.info("HiveController: Not creating consumer for peerId = $producingPeerId" )
            return
        }

        try {
            hiveUtils.consumePeer(producingPeerId)
            activatedProducingPeerIds.add(producingPeerId)
            return
        } catch(e: Exception){
            logger.info("HiveController: consumePeer failed $e")
        }
    }

    /**
     * Only clears the flag; broadcasts arriving afterwards are dropped by their roomJoined checks,
     * apart from message and termination broadcasts.
     */
    override fun leaveRoom() {
        roomJoined = false
    }

    /**
     * Both kick calls go through the hub's SFU socket handler, and its boolean result is returned
     * as is.
     */
    override suspend fun kickPeer(peerId: String): Boolean {
        return hiveUtils.sfuSocketHandler.kickPeer(peerId)
    }

    override suspend fun kickAll(): Boolean {
        return hiveUtils.sfuSocketHandler.kickAll()
    }

    suspend fun broadcastMessage(
        type: String,
        payload: JsonObject
    ) {
        socketHandler.broadcastMessage(type, payload)
    }

    /**
     * Brings a peer's media back when it enters view. A peer with no recorded producers is
     * ignored, force consumes it again, otherwise existing paused consumers are resumed, and if
     * any producer has no consumer the whole peer is consumed again.
     */
    suspend fun activatePeer(peerId: String, force: Boolean? = false) {
        logger.info("HiveDebug: in activate peer")
        val producerMetas = peerProducers.filter { p -> p.peerId == peerId }

        //activate normally
        if(producerMetas.isEmpty()) {
            logger.info("HiveUtils: activatePeer $peerId: Not an active peer")
            return
        }

        //consume peer if forced
        if(force == true) {
            hiveUtils.consumePeer(peerId)
            return
        }

        // resume consumers
        val consumerIdsToResume = mutableListOf<String>()
        // all stops at the first producer with no consumer in the map. For example, a peer with
        // audio then video: audio's consumer is paused while its producer is not, so it is queued;
        // video has no consumer, so all returns false and the queue is dropped for a full
        // consumePeer.
        val consumersExist = producerMetas.all { meta ->
            val consumerId = hiveUtils.producerIdToConsumerIdMap[meta.producerId] ?: return@all false
            val consumer = hiveUtils.consumers[consumerId]

            // Only consumers paused on our side whose producer is live are resumed; a producer
            // paused by the peer stays paused.
            if (consumer != null && !meta.paused && consumer.paused) {
                consumerIdsToResume.add(consumerId)
            }
            true
        }

        if (!consumersExist) {
            hiveUtils.consumePeer(peerId)
            return
        }

        for (consumerId in consumerIdsToResume) {
            hiveUtils.handleResumeConsumer(consumerId)
        }

    }

    /**
     * Removes the peer's non-screen-share video consumers when it leaves view, while audio and
     * screen share keep flowing.
     */
    suspend fun deactivatePeer(peerId: String) {
        val producerMetas = peerProducers.filter { p -> p.peerId ==  peerId}
        logger.info("HiveUtils: deactivatePeer $peerId")

        //deactivate logic
        for (meta in producerMetas) {
            // Precedence is audio || (video && screenShare). A match skips only this producer;
            // the peer's later producers are still handled.
            if(meta.kind == "audio" || meta.kind == "video" && meta.screenShare) {
                logger.info("HiveUtils: We don't want to pause audio or screenshare")
                continue
            }
            else {
                //close consumer  and clear the map

                val consumerId = hiveUtils.producerIdToConsumerIdMap[meta.producerId]

                // A missing consumer skips only this producer; the later producers of this peer are
                // still closed.
                if(consumerId == null) {
                    logger.info("HiveUtils: Consumer not found in deactivate producers ${meta.producerId}")
                    continue
                }

                // The peer leaves activatedProducingPeerIds only after one of its consumers has
                // actually been closed; if every producer is skipped, it stays in the set.
                hiveUtils.closeConsumer(consumerId)
                activatedProducingPeerIds.remove(peerId)
            }

        }
    }

    /**
     * Rebuilds one failed transport with fresh ICE servers: a sending transport gets new
     * producers, and a receiving transport gets a new transport and fresh consumers. It does
     * nothing while a join is in progress and the room is not yet joined, since that join builds
     * transports itself.
     */
    override suspend fun reconnectTransport(transport: HiveTransport) {
        if (!roomJoined && roomJoiningInProgress) {
            return
        }

        val iceServersResponse = controllerContainer
            .apiClient
            .getICEServers()
        val iceServers = iceServersResponse.iceServers

        // The old transport is closed before its replacement is created, so there is never more
        // than one transport of that direction from this call.
        transport.close()

        if (transport.direction == RtpTransceiverDirection.SendOnly) {
            // recreate the producing transport and its producers

            hiveUtils.createWebRtcTransportProd(null, iceServers)
            logger.info("HiveUtils: Transport connected now need to start creating producers")

            val vTrack = if(controllerContainer.selfController.self._videoEnabled) controllerContainer.platformUtilsProvider.mediaUtils.videoTrack else null

            // Video producers are reset with the camera track only if self video is on; otherwise
            // null is passed.
            hiveUtils.resetVideoProducers(vTrack, null)
            // The old mic producer is removed before a new one is shared, and the new one is
            // paused right away if self audio is off, so the mute state carries over.
            hiveUtils.removeProducer(ProducerType.MIC.toString(),
                false
            )
            // create mic producer
            hiveUtils.shareMic(controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack())
            if(!controllerContainer.selfController.self._audioEnabled){
                hiveUtils.pauseMic()
            }
        } else {
            // close old consumers and create a new receiving transport
            hiveUtils.cleanupConsumers(null)
            hiveUtils.createWebRtcTransportRecv(null, iceServers)

            // Clearing the set before the grid refresh means consumePeer's already-consumed check
            // blocks no peer, so grid peers can be consumed again on the new transport.
            activatedProducingPeerIds = mutableSetOf()
            controllerContainer.participantController.refreshGridParticipantsHive(true)
        }
    }

    /**
     * Collects hub events on the controller thread for as long as coroutineScope lives; other
     * event names are ignored.
     */
    private suspend fun handleHiveInternalEvents() {
        hiveUtils.observerFlow.onEach  {
            if (it.eventName == "reconnect_transport") {
                val transport = it.data as HiveTransport
                try {
                    transportMutex.withLock {
                        reconnectTransport(transport)
                    }
                    logger.info("HiveController: Transport reconnected ${transport.id}")
                } catch (e: Exception) {
                    logger.info("HiveController: Error on reconnecting transports: $e")
                }
            } else if (it.eventName == "rejoin") {
                var force = it.data as Boolean? ?: false
                // totalRejoinCount is checked before it is incremented, so unforced rejoins go
                // ahead at counts 0 to 3 and the fifth, which sees 4, is refused; a forced rejoin
                // skips this limit and the in-progress check.
                if (totalRejoinCount > 3 && !force) {
                    logger.warn("HiveController: cannot rejoin more already rejoined 3 times")
                    return@onEach
                }

                if (roomJoiningInProgress && !force) {
                    logger.warn("HiveController: room joining in progress, cannot start rejoining")
                    return@onEach
                }

                totalRejoinCount += 1
                val infoProps = mapOf(
                    "rejoinCount" to totalRejoinCount.toString(), "force" to force.toString()
                )
                logger.warn("HiveController: rejoining the room because transports are failing or media hub is closed", infoProps)

                // reJoinRoom can still return early under its 5000 ms throttle even after the
                // count has been increased.
                reJoinRoom()
            }
        }.launchIn(coroutineScope)
    }

    /**
     * Clears producer and activation bookkeeping only; transports and consumers are cleaned up by
     * the caller.
     */
    private fun reset() {
        peerProducers = mutableListOf()
        activatedProducingPeerIds = mutableSetOf()
    }

    override suspend fun connectToMediaProduction() {
    }

    /**
     * Reconnects media by refreshing tracks and running the whole joinRoom again, but only for a
     * self that had joined or is waiting on the waitlist.
     */
    override fun connectMedia() {
        if (controllerContainer.selfController._roomJoined || controllerContainer.selfController.self.waitListStatus === WaitListStatus.WAITING) {
            coroutineScope.launch {
                controllerContainer.sfuUtils.refreshTracks()
                joinRoom()
            }
        }
    }

    /**
     * Bookkeeping is reset and video views destroyed right away, while consumer, producer and
     * transport cleanup runs later, in that order, on the controller thread.
     */
    override fun disconnectMedia() {
        if (controllerContainer.selfController._roomJoined) {

            reset()
            coroutineScope.launch {
                controllerContainer.sfuUtils.cleanupConsumers()
                controllerContainer.sfuUtils.cleanupProducers()
                controllerContainer.sfuUtils.cleanupTransport()
            }
            controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
        }
    }

    /**
     * Runs the InternalEvents default first, then starts the join on the controller thread.
     */
    override fun connectToRoomNode() {
        super<InternalEvents>.connectToRoomNode()
        coroutineScope.launch {
            joinRoom()
        }
    }

    /**
     * Shares mic and camera under the same permission and config checks as completeJoinRoom, minus
     * the on-stage check, and turns each track on before sharing it.
     */
    override fun createProducers() {

        val meetingConfig = controllerContainer.metaController.meetingConfig
        coroutineScope.launch {
            if (controllerContainer.selfController.canPublishAudio() && meetingConfig.enableAudio && controllerContainer.selfController.self.audioEnabled) {
                logger.info("HiveController: shareMic")

                val track = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
                track!!.setEnabled(true)
                hiveUtils.shareMic(track)
            }
            if (controllerContainer.selfController.canPublishVideo() && controllerContainer.selfController.self._videoEnabled && meetingConfig.enableVideo) {
                logger.info("HiveController: shareCam")
                val videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
                videoTrack!!.setEnabled(true)
                hiveUtils.shareCam(videoTrack)
            }
        }

    }

    /**
     * Runs the InternalEvents default, then removes all producers with the reason "leave_stage" on
     * the controller thread.
     */
    override fun closeProducers() {
        super<InternalEvents>.closeProducers()
        coroutineScope.launch {
            hiveUtils.cleanupProducers("leave_stage")
        }
    }

    /**
     * Gets room info and stores the room's creation time as the meeting start timestamp; a null
     * response, a missing room or any error comes back as Result.Failure, never as a thrown
     * exception.
     */
    private suspend fun loadMeetingStartedTimestamp() : Result<Unit, Exception> {
        try {
            val roomInfoResponseB = socketService.requestResponse(SocketServiceUtils.RoomEvent.GET_ROOM_INFO.id, null)
            if (roomInfoResponseB == null) {
                throw Exception("GET_ROOM_INFO response is null")
            }
            val parsedRoomInfo = RoomInfoResponse.ADAPTER.decode(roomInfoResponseB)
            val room = parsedRoomInfo.room
            if (room != null) {
                //in seconds
                val createdAtTimestamp = room.created_at
                // created_at is in seconds, so it is multiplied by 1000 for epoch milliseconds. A
                // whole-second Instant prints without a fraction, so the replace turns the
                // trailing Z into .000Z and the string always has milliseconds.
                val timestamp = Instant.fromEpochMilliseconds(createdAtTimestamp * 1000).toString().replace("Z", ".000Z")
                controllerContainer.metaController.setMeetingStartedTimestamp(timestamp)
                return Result.Success(Unit)
            } else {
                throw Exception("GET_ROOM_INFO room field is null")
            }
        } catch (e: Exception) {
            return Result.Failure(e)
        }
    }

    /**
     * Turns the hub's join completion into the socket join model used by participantController,
     * with stage status from the room stage state for self and for each participant.
     */
    private fun createOldJoinRoomModel(peerJoinCompleteResponse: PeerJoinCompleteResponse, roomStageState: RoomStageState?) : WebSocketJoinRoomModel {
        val selfStageStatus = roomStageState?.getParticipantWebSocketStageStatus(controllerContainer.selfController.self.userId) ?: WebSocketStageStatus.OFF_STAGE
        return WebSocketJoinRoomModel(
            participants = peerJoinCompleteResponse.participants.map {r -> r.toWebSocketMeetingPeerUser(roomStageState) },
            selfStageStatus = selfStageStatus
        )
    }

    companion object {
        /**
         * Fills only identity and stage status from the hub record; audio, video, screen share and
         * roomJoined start false, and producers announced afterwards change them through the
         * broadcast handlers.
         */
        private fun RoomParticipants.toWebSocketMeetingPeerUser(roomStageState: RoomStageState?) : WebSocketMeetingPeerUser {
            val participantUserId = this.user_id
            // Stage status is OFF_STAGE when stage state is missing or the participant has no user
            // id.
            val participantStageStatus = if (roomStageState != null && participantUserId != null) {
                roomStageState.getParticipantWebSocketStageStatus(participantUserId)
            } else {
                WebSocketStageStatus.OFF_STAGE
            }
            return WebSocketMeetingPeerUser(
                id = this.peer_id,
                userId = this.user_id?: "",
                name = this.display_name,
                audioEnabled = false,
                videoEnabled = false,
                screenShareEnabled = false,
                roomJoined = false,
                flags = MeetingPeerFlags(),
                activeConnection = true,
                metadata = MeetingPeerMetadata("",""),
                stageStatus = participantStageStatus,
            )
        }

        /**
         * The order of the branches decides when a user id is in more than one list: on stage
         * beats approved, which beats requested.
         */
        private fun RoomStageState.getParticipantWebSocketStageStatus(userId: String): WebSocketStageStatus {
            return when ( userId ) {
                in this.onStagePeerIds -> WebSocketStageStatus.ON_STAGE
                in this.approvedStagePeerIds -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                in this.requestStagePeerIds -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }
        }
    }


}
