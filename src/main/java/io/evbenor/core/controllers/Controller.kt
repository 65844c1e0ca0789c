package io.evbenor.core.controllers

import io.evbenor.callstats.CallStats
import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.DyteError
import io.evbenor.core.MeetingErrorCodes
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.DyteChatFactory
import io.evbenor.core.controllers.polls.BasePollsController
import io.evbenor.core.controllers.polls.PollsRoomNodeController
import io.evbenor.core.controllers.polls.PollsSocketServiceController
import io.evbenor.core.controllers.stage.BaseStageController
import io.evbenor.core.controllers.stage.StageRoomNodeController
import io.evbenor.core.controllers.stage.StageSocketServiceController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.featureflag.FeatureFlagService
import io.evbenor.core.hive.HiveNodeSocketHandler
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.host.HostRoomNodeController
import io.evbenor.core.host.HostSocketServiceController
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.media.DyteHive
import io.evbenor.core.media.DyteMediaSoupUtils
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.DyteMediaRoomType
import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.network.models.PluginConfig
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.DyteAndroidVideoUtils
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.plugins.PluginModel
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.plugins.PluginsInternalRoomJoinListenerStore
import io.evbenor.core.plugins.roomnode.RoomNodePluginsController
import io.evbenor.core.plugins.socketservice.PluginsSocketHandler
import io.evbenor.core.plugins.socketservice.SocketServicePluginsController
import io.evbenor.core.room.RoomSocketHandler
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.utils.DyteUtils
import io.evbenor.core.utils.PeerIdGenerator
import io.evbenor.core.waitingroom.WaitlistController
import io.evbenor.sockrates.client.WebSocketConnectionState
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

/**
 * The meeting's root: builds every controller and feature handle during init, wires them to each
 * other through [IControllerContainer], and runs join, leave and release through them.
 *
 * The room data's `useHive` picks the media path once per init: true gives the socket-service
 * variants of chat, polls, stage, recording and plugins with [HiveController] and the hive SFU
 * utils; false gives the room-node variants with [RoomNodeController] and the mediasoup SFU utils.
 * Live stream always goes over the socket service.
 *
 * Members built during init throw until init has built them. The meeting-room listeners
 * ([socketController], [eventController]) and the chat channel listeners exist from construction.
 */
internal class Controller(override val platformUtilsProvider: IDytePlatformUtilsProvider) :
    ControllerScopeProvider(), IController, IControllerContainer {

    //region Built at construction
    override val eventController = EventController(this)

    /**
     * These constructors get this while later fields are still unset; a constructor here that read
     * one of them would see null.
     */
    override val socketController = SocketController(this)

    override val internalEventEmitter = EventEmitter<InternalEvents>()

    override val socketMessageResponseParser = SocketMessageResponseParser()

    override val connectionController: IConnectionController = ConnectionController()

    override val permissionController = PermissionController(this)

    /**
     * Overrides nothing, so every call runs IDyteTracer's default bodies.
     */
    override val tracer: IDyteTracer = object : IDyteTracer {}

    override val featureFlagService = FeatureFlagService()

    /**
     * Given to the chat factory, which fills it only in CHAT meetings.
     */
    val chatChannelEventListeners: EventEmitter<DyteChatChannelEventsListener>? = EventEmitter()

    /**
     * Latest connection state of the socket service, fed by [SocketConnectionStateListener].
     */
    val sockratesSocketServiceConnectionState =
        MutableStateFlow<WebSocketConnectionState>(WebSocketConnectionState.Disconnected(1000))

    /**
     * Shared by both plugin controllers; joinWithEnd fires its onRoomJoined once a self is in the
     * room.
     */
    private val pluginsInternalRoomJoinListenerStore = PluginsInternalRoomJoinListenerStore()

    /**
     * Completed at the end of the latest [joinWithEnd]; the app's join callback waits for it.
     */
    @Volatile
    private var joinTail = CompletableDeferred<Unit>()
    //endregion

    //region Built during init
    /**
     * The room data's useHiveMedia.
     */
    var useHive: Boolean = false

    override lateinit var metaController: MetaController

    override lateinit var apiClient: ApiClient

    override lateinit var roomNodeSocketService: RoomNodeSocketService

    override lateinit var sockratesSocketService: SockratesSocketService

    override lateinit var mediaSoupController: MediaSoupController

    override lateinit var participantController: ParticipantController

    override lateinit var participants: DyteRoomParticipants

    override lateinit var hostController: IHostController

    override lateinit var waitlistController: WaitlistController

    override lateinit var selfController: SelfController

    override lateinit var roomNodeController: IRoomNodeController

    /**
     * The SFU utils of the media path: an IDyteHive or an IDyteMediaSoupUtils (see initSfuUtils).
     */
    lateinit var _sfuUtils: IDyteSFUUtils

    /**
     * Throws until init has built the utils, which is why release checks _sfuUtils directly.
     */
    override val sfuUtils: IDyteSFUUtils
        get() = _sfuUtils

    override lateinit var chatController: BaseChatController

    override lateinit var pollsController: BasePollsController

    override lateinit var recordingController: RecordingController

    override lateinit var stageController: BaseStageController

    override lateinit var liveStreamController: LiveStreamController

    override lateinit var pluginsController: PluginsController

    override lateinit var chat: DyteChat

    override lateinit var polls: DytePoll

    override lateinit var recording: DyteRecording

    override lateinit var stage: DyteStage

    override lateinit var liveStream: DyteLiveStream

    override lateinit var plugins: DytePlugins

    override lateinit var meta: DyteMeta

    override val self: DyteSelfParticipant
        get() = selfController.self
    //endregion

    //region Listener sets of DyteMobileClient: the feature controllers, built during init
    val selfEventListeners get() = selfController

    /**
     * These are getters, not stored copies: each read returns the controller built by the latest
     * init.
     */
    val participantEventListener get() = participantController

    val pluginsEventsListener get() = pluginsController

    val waitlistEventsListener get() = waitlistController

    val stageEventListeners get() = stageController

    val chatEventListeners get() = chatController

    val recordingEventListeners get() = recordingController

    val pollsEventListener get() = pollsController
    //endregion

    override suspend fun init(
        dyteMeetingInfoV2: DyteMeetingInfoV2,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    ) {
        val meetingInfo = MeetingInfo(
            dyteMeetingInfoV2.authToken,
            MeetingConfig(dyteMeetingInfoV2.enableAudio, dyteMeetingInfoV2.enableVideo),
            dyteMeetingInfoV2.baseUrl,
        )
        // The V2 flag makes initInternal fail when the token carries no meetingId.
        initInternal(meetingInfo, true, onInitCompleted, onInitFailed)
    }

    override suspend fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    ) {
        val meetingInfo = MeetingInfo(
            dyteMeetingInfo.authToken,
            MeetingConfig(dyteMeetingInfo.enableAudio, dyteMeetingInfo.enableVideo),
            dyteMeetingInfo.baseUrl,
        )
        // Only the V1 info carries a room name to set here.
        meetingInfo.roomName = dyteMeetingInfo.roomName
        initInternal(meetingInfo, false, onInitCompleted, onInitFailed)
    }

    /**
     * Loads the room and participant data, then builds the meeting. Failures are reported through
     * OnMeetingRoomInitFailed and onInitFailed: Invalid_Auth_Token when a V2 token carries no
     * meetingId or the participant data is refused, Invalid_Base_Url when the room data host
     * cannot be reached, Meeting_Init_Failed when the room data is refused or building fails, and
     * Unknown_Error otherwise.
     */
    private suspend fun initInternal(
        meetingInfo: MeetingInfo,
        isV2Info: Boolean,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((DyteError) -> Unit)?,
    ) {
        // Every path below ends by emitting either OnMeetingRoomInitCompleted or, through
        // initFailed, OnMeetingRoomInitFailed.
        eventController.triggerEvent(DyteEventType.OnMeetingRoomInitStarted)
        try {
            // Built first, because createApiClient reads its peer id, room name and meeting id.
            metaController = MetaController(
                meetingInfo,
                this,
                PeerIdGenerator(platformUtilsProvider.getPlatformUtils()),
                serialScope,
            )
            metaController.init()
            // Checked after metaController.init, so a V2 token without a meeting id fails before
            // any network call.
            if (isV2Info && !meetingInfo.isV2Meeting) {
                val exception = Exception("Auth token carries no meetingId")
                initFailed(exception, onInitFailed, ::notifyInvalidAuthToken)
                return
            }

            // No organisation is known yet; the client is rebuilt with it once the participant
            // data arrives.
            apiClient = createApiClient(meetingInfo, "")
            // The IOException branch must stay first, since the Exception branch would also take
            // it. An unreachable host maps to Invalid_Base_Url; any other failure maps to
            // Meeting_Init_Failed.
            val meetingSessionInfo = try {
                apiClient.getRoomNodeData()
            } catch (e: IOException) {
                initFailed(e, onInitFailed, ::notifyInvalidBaseUrl)
                return
            } catch (e: Exception) {
                initFailed(e, onInitFailed, ::notifyMeetingInitFailed)
                return
            }
            // Fixed here for the rest of init; every media-path choice in buildMeeting reads this
            // field.
            useHive = meetingSessionInfo.useHive
            metaController.setIsHive(useHive)

            val participantInfo = try {
                apiClient.getParticipantInfo()
            } catch (e: Exception) {
                initFailed(e, onInitFailed, ::notifyInvalidAuthToken)
                return
            }
            metaController.setParticipantInfo(participantInfo)
            metaController.designToken = participantInfo.presetInfo.ui
            // Set before buildMeeting, which passes these permissions to the controllers.
            participantInfo.presetInfo.permissions.mediaRoomType =
                if (useHive) DyteMediaRoomType.HIVE else DyteMediaRoomType.MEDIASOUP
            // The v1 recording routes need the organisation, known only now.
            apiClient.getClient().close()
            // The first client is closed before the field is replaced, so it is not left open.
            apiClient = createApiClient(meetingInfo, participantInfo.organizationId)

            try {
                buildMeeting(meetingInfo, meetingSessionInfo, participantInfo)
            } catch (e: Exception) {
                initFailed(e, onInitFailed, ::notifyMeetingInitFailed)
                return
            }

            DyteLogger.init(this)
            // Initialised is set only when every step above has succeeded.
            metaController._meetingState = DyteMeetingState.Initialised
            DyteLogger.info("Controller::init::completed, useHive=$useHive")
            eventController.triggerEvent(DyteEventType.OnMeetingRoomInitCompleted)
            // A new MainScope is made each time: the callback runs on the main thread and is not
            // tied to serialScope, which release cancels.
            MainScope().launch { notifyInitCompleted(onInitCompleted) }
        } catch (e: Exception) {
            // Catches what the inner handlers do not, such as a failing MetaController
            // construction or init, and reports it as Unknown_Error.
            initFailed(e, onInitFailed, ::notifyUnknownInitFailure)
        }
    }

    private fun createApiClient(meetingInfo: MeetingInfo, orgId: String) = ApiClient(
        meetingInfo.baseUrl,
        meetingInfo.authToken,
        metaController.peerId,
        metaController.roomName,
        metaController.meetingId,
        orgId,
        metaController.isV2AuthToken,
    )

    /**
     * The notifier picks the error code; it runs on the main thread after the failure event has
     * been emitted.
     */
    private fun initFailed(
        exception: Exception,
        onInitFailed: ((DyteError) -> Unit)?,
        notifier: (((DyteError) -> Unit)?) -> Unit?,
    ) {
        DyteLogger.error("Controller::init::failed", exception)
        eventController.triggerEvent(DyteEventType.OnMeetingRoomInitFailed(exception))
        MainScope().launch { notifier(onInitFailed) }
    }

    /**
     * Builds sockets, self, participants and the features of the chosen media path, then asks for
     * the media permissions and initialises the SFU utils, which read them.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private suspend fun buildMeeting(
        meetingInfo: MeetingInfo,
        meetingSessionInfo: MeetingSessionInfo,
        participantInfo: ParticipantInfo,
    ) {
        val permissions = participantInfo.presetInfo.permissions
        val meetingType = metaController.meetingType

        // sockets
        roomNodeSocketService = RoomNodeSocketService(this)
        // Built and initialised on both paths; only the room-node path connects it in
        // joinRoomInternal.
        roomNodeSocketService.init(meetingSessionInfo)
        sockratesSocketService = SockratesSocketService(
            meetingInfo.baseUrl,
            metaController.peerId,
            metaController.roomName,
            metaController.authToken,
            useHive,
        )
        // Added before any connect, so the state flow that joinRoomInternal waits on sees every
        // change.
        sockratesSocketService.addConnectionStateListener(SocketConnectionStateListener(this))
        socketController.init(useHive)

        // self and participants
        mediaSoupController = MediaSoupController(this)
        permissionController.init()
        initPlatformMediaUtils(this)
        participantController = ParticipantController(this, serialScope)
        participants = DyteRoomParticipants(participantController)
        hostController =
            if (useHive) HostSocketServiceController(this) else HostRoomNodeController(this)
        // The lambda reads roomNodeController when it runs, after the assignment further down; a
        // waiting self that is let in joins again through joinWithEnd.
        waitlistController = WaitlistController(this, serialScope) {
            joinWithEnd { roomNodeController.joinRoom() }
        }
        selfController = SelfController(
            permissionController,
            internalEventEmitter,
            metaController.peerId,
            useHive,
            if (useHive) null else mediaSoupController,
            roomNodeSocketService,
            platformUtilsProvider.mediaUtils,
            participantInfo,
            participantController,
            metaController,
            hostController,
            sockratesSocketService,
            serialScope,
            platformUtilsProvider.videoUtils,
        )
        internalEventEmitter.addListener(selfController)
        (platformUtilsProvider.videoUtils as? DyteAndroidVideoUtils)?.controllerContainer = this

        // media path
        _sfuUtils = if (useHive) {
            // DyteHive works on its own single thread, apart from serialScope.
            DyteHive(
                participants,
                this,
                HiveSFUSocketHandler(sockratesSocketService),
                CallStats(),
                CoroutineScope(newSingleThreadContext("DyteHive")),
            )
        } else {
            DyteMediaSoupUtils()
        }
        // SelfController is built before the SFU utils exist, so it gets them here, before any
        // join can use them.
        selfController.sfuUtils = _sfuUtils
        roomNodeController = if (useHive) {
            HiveController(
                this,
                HiveNodeSocketHandler(sockratesSocketService),
                BaseApiService.json,
                sockratesSocketService,
                RoomSocketHandler(sockratesSocketService),
            )
        } else {
            RoomNodeController(this, platformUtilsProvider.mediaUtils)
        }
        roomNodeController.init()
        // Both room controllers must implement InternalEvents; a failed cast throws, and init then
        // fails with Meeting_Init_Failed.
        internalEventEmitter.addListener(roomNodeController as InternalEvents)

        // chat
        chat = DyteChatFactory(
            participantInfo.id,
            participantInfo.name,
            selfController.self,
            participants,
            permissions.privateChat,
            permissions.chatChannel,
            permissions.chatMessage,
            roomNodeSocketService,
            sockratesSocketService,
            apiClient.apiBaseUrl,
            platformUtilsProvider,
            socketMessageResponseParser,
            meetingType,
            "",
            chatChannelEventListeners,
        ).create(if (useHive) "socket-service" else "room-node")
        // The feature controller comes from the chat the factory built, so both follow the same
        // media path.
        chatController = chat.chatController

        // polls
        pollsController = if (useHive) {
            PollsSocketServiceController(permissions.polls, sockratesSocketService)
        } else {
            PollsRoomNodeController(permissions.polls, roomNodeSocketService)
        }
        pollsController.init()
        polls = DytePoll(pollsController)

        // recording
        recordingController = if (useHive) {
            RecordingSocketServiceController(
                apiClient, permissions.canRecord(), sockratesSocketService, serialScope
            )
        } else {
            // Only the room-node recording controller listens to internal events.
            RecordingRoomNodeController(
                apiClient, permissions.canRecord(), roomNodeSocketService, serialScope
            )
                .also { internalEventEmitter.addListener(it) }
        }
        recordingController.init()
        recording = DyteRecording(recordingController, serialScope)

        // stage: its own scope, since the socket-service variant blocks on it in onRoomJoined,
        // which can be emitted from serialScope. An action that fails (the room-node controller
        // throws on a refused host action) is logged and leaves the scope running the next ones.
        val stageScope = CoroutineScope(
            SupervisorJob() + newSingleThreadContext("DyteStage") +
                CoroutineExceptionHandler { _, e -> DyteLogger.error("DyteStage::action failed", e) },
        )
        stageController = if (useHive) {
            StageSocketServiceController(
                selfController.self,
                sockratesSocketService,
                stageScope,
                participantController,
                selfController,
                platformUtilsProvider.mediaUtils,
                internalEventEmitter,
                meetingType,
            )
        } else {
            StageRoomNodeController(
                selfController.self,
                participantController,
                hostController,
                selfController,
                permissions,
                roomNodeSocketService,
                stageScope,
            )
        }
        // Events are set up before the controller starts receiving internal events.
        stageController.setupEvents()
        internalEventEmitter.addListener(stageController)
        stage = DyteStage(this)

        // live stream
        liveStreamController = LiveStreamController(this, sockratesSocketService)
        liveStreamController.init()
        liveStream = DyteLiveStream(this)

        // plugins: their own scope, which DytePlugins.clear cancels
        val pluginsScope = CoroutineScope(newSingleThreadContext("DytePlugins"))
        // Loaded before the plugin controllers, which take the finished list.
        val pluginList = loadPlugins(pluginsScope, permissions.plugins)
        pluginsController = if (useHive) {
            SocketServicePluginsController(
                metaController.meetingTitle,
                metaController.roomName,
                metaController.orgId,
                PluginsSocketHandler(sockratesSocketService),
                chatController,
                participants,
                selfController.self,
                pluginsScope,
                permissions.plugins,
                pluginsInternalRoomJoinListenerStore,
                eventController,
                pluginList,
            )
        } else {
            RoomNodePluginsController(
                BaseApiService.json,
                roomNodeSocketService,
                socketMessageResponseParser,
                metaController.peerId,
                pluginsScope,
                permissions.plugins,
                pluginsInternalRoomJoinListenerStore,
                eventController,
                pluginList,
            )
        }
        plugins = DytePlugins(pluginsController, pluginsScope)

        meta = DyteMeta(metaController)

        // These run only after every feature above has been built.
        participantController.init()
        waitlistController.init()

        // permissions, then the SFU utils, which read them
        val config = metaController.meetingConfig
        // Permissions are asked for only when the info enables the medium and the meeting type
        // supports producing it; with neither, there is no prompt.
        val askAudio = config.enableAudio && DyteUtils.getSupportsAudioProduction(meetingType)
        val askVideo = config.enableVideo && DyteUtils.getSupportsVideoProduction(meetingType)
        if (askAudio || askVideo) {
            permissionController.askPermissions(
                askAudio, askVideo, PermissionsBothGranted, PermissionsDenied
            )
        }
        initSfuUtils(this)
    }

    /**
     * Builds a DytePlugin for each plugin the REST API lists for this participant. Plugins exist
     * only in V2 meetings; a failed load leaves the meeting without plugins rather than failing
     * init.
     */
    private suspend fun loadPlugins(
        scope: CoroutineScope,
        pluginPermissions: PluginPermissions,
    ): List<DytePlugin> {
        // V1 tokens get no plugins and make no plugin requests.
        if (!metaController.isV2AuthToken) return emptyList()
        return try {
            // One authorizePlugin request is made per plugin, in list order; any single failure
            // drops every plugin.
            apiClient.getPlugins().data.plugins.map {
                val token = apiClient.authorizePlugin(it.id).data.token
                // The token goes in the auth query parameter of the plugin's base URL; a plugin
                // absent from the permission config gets a default PluginConfig.
                DytePlugin(
                    it.id,
                    it.name,
                    it.description,
                    it.picture,
                    it.private,
                    it.staggered,
                    it.baseURL,
                    scope,
                    platformUtilsProvider,
                    PluginModel("${it.baseURL}?auth=$token"),
                    pluginPermissions.config[it.id] ?: PluginConfig(""),
                )
            }
        } catch (e: Exception) {
            DyteLogger.error("Controller::loadPlugins::failed", e)
            emptyList()
        }
    }

    override suspend fun joinRoom() {
        joinRoomInternal(null, null)
    }

    override suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (DyteError) -> Unit) {
        joinRoomInternal(onRoomJoined, onRoomJoinFailed)
    }

    /**
     * Connects the socket service and waits until it is connected, then joins through the media
     * path's room controller (which calls the callbacks). On the room-node path the room node is
     * connected first and, once joined or waitlisted there, the peer also joins the socket
     * service's room.
     */
    private suspend fun joinRoomInternal(
        onRoomJoined: (() -> Unit)?,
        onRoomJoinFailed: ((DyteError) -> Unit)?,
    ) {
        DyteLogger.info("Controller::joinRoom")
        // Connects on the hive path too; the wait below has no time limit and ends once the state
        // leaves the ones isNotConnected matches.
        sockratesSocketService.connect()
        sockratesSocketServiceConnectionState.first { !isNotConnected(it) }
        if (!useHive) {
            // Only the room-node path emits OnMeetingRoomJoinStarted here.
            eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
            roomNodeSocketService.connect()
        }
        joinWithEnd {
            roomNodeController.joinRoom({
                // Joined is set in the success callback, before the app's callback is posted.
                metaController._meetingState = DyteMeetingState.Joined
                MainScope().launch {
                    // Reads joinTail when the coroutine runs, so it waits for the latest
                    // joinWithEnd, including its plugin and channel loading.
                    joinTail.await()
                    onRoomJoined?.invoke()
                }
            }, onRoomJoinFailed)
            // This runs after the room controller returns: a self that is joined or waiting on the
            // room node also joins the socket service's room.
            if (!useHive &&
                (selfController._roomJoined || self.waitListStatus == WaitListStatus.WAITING)
            ) {
                socketController.joinRoomSockratesSocketService()
            }
        }
    }

    /**
     * Runs [join], then, for a joined self, the end of the join: the active plugins and the
     * channels load. The app hears of the join once that end has run, so a plugin it activates or
     * a channel it creates at once is not undone by the load. A self left waiting gets that end
     * when it is let in: [WaitlistController] joins again through here.
     */
    private suspend fun joinWithEnd(join: suspend () -> Unit) {
        // Swapped in before join runs, so a join callback posted during it waits for this tail.
        val tail = CompletableDeferred<Unit>().also { joinTail = it }
        try {
            join()
            if (selfController._roomJoined) {
                pluginsInternalRoomJoinListenerStore.onRoomJoined()
                chat.chatChannelController?.loadAllChatChannels()
            }
        } finally {
            // Completed even when join throws, so an app callback waiting on it is still released.
            tail.complete(Unit)
        }
    }

    /**
     * Leaves the call, clears the join state and closes both sockets with a client close, so
     * SocketController does not reconnect.
     */
    override suspend fun leaveRoom() {
        DyteLogger.info("Controller::leaveRoom")
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeaveStarted)
        // The call is left before the room controller leaves and before the sockets close.
        sfuUtils.leaveCall()
        roomNodeController.leaveRoom()
        if (!useHive) {
            // Only the room-node path connected this socket.
            roomNodeSocketService.disconnect()
        }
        sockratesSocketService.disconnect()
        metaController._meetingState = DyteMeetingState.Left
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeave)
    }

    /**
     * Clears the plugins and the sockets' listeners, drops the room listeners, stops the hive's
     * user media collector, asks for the queued logs to be sent, and cancels [serialScope] and ends
     * its thread. The logs are sent on serialScope, so the cancel can cut that upload short.
     */
    override suspend fun release(
        onReleaseSuccess: (() -> Unit)?,
        onReleaseFailed: ((DyteError) -> Unit)?,
    ) {
        try {
            // Cancels pluginsScope; it throws if init did not build plugins, and that failure is
            // reported as Unknown_Error.
            plugins.clear()
            roomNodeSocketService.clear()
            sockratesSocketService.clear()
            eventController.dispose()
            // Only the hive utils have a user media collector to stop.
            if (::_sfuUtils.isInitialized) (_sfuUtils as? DyteHive)?.userMediaCollector?.cancel()
            DyteLogger.pushAllNow()
            dispose()
            // Posted on a new MainScope, so it still runs after serialScope has been cancelled.
            MainScope().launch { onReleaseSuccess?.invoke() }
        } catch (e: Exception) {
            DyteLogger.error("Controller::release::failed", e)
            // Every failure maps to Unknown_Error; the cause is kept only in the log.
            val error = DyteError(MeetingErrorCodes.Unknown_Error)
            MainScope().launch { onReleaseFailed?.invoke(error) }
        }
    }

    /**
     * The room node's room UUID, which the socket service's JOIN_ROOM carries on the room-node
     * path.
     */
    suspend fun getRoomUuid(): String {
        // Sent over the room-node socket, which must be connected at the time.
        val roomState: WebSocketRoomStateModel =
            roomNodeSocketService.sendMessageParsed(OutboundMeetingEventType.GET_ROOM_STATE, null)
        return roomState.roomState.roomUUID
    }
}
