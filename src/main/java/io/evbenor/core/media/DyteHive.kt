/*
 * Runs one participant's media session against the SFU. It builds a device and local tracks, then
 * a send and a receive transport. Outgoing media becomes producers stored under a producer-type
 * string. Each remote producer becomes a consumer, and the matching participant's track and mute
 * state are updated and reported to the participant controller. Producers live in `_producers`;
 * consumers live in `_consumers`, `consumersToParticipants` and `producerIdToConsumerIdMap`, which
 * the consume, pause, resume and close paths must keep in step. Server requests go through
 * `socketHandler`, and most follow-up work is launched on the injected scope.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveDeviceOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.hive.HiveTransportOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import media.RenegotiateRequest
import media.Target
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.ProducerCloseRequest
import media.edge.ProducerToggleRequest

/**
 * The SFU utils of the socket-service (Hive) media path: the send and receive transports, the
 * self producers (kept under `ProducerType.toString()`) and the consumers of other peers'
 * producers, signalled to the SFU through [socketHandler]. HiveController drives it; [init] must
 * run before the transports are set up. The device and the producer and consumer jobs run on
 * [coroutineScope]; a single-thread scope keeps device operations from running concurrently.
 */
internal class DyteHive(
    private val data: DyteRoomParticipants,
    controllerContainer: IControllerContainer,
    internal val socketHandler: HiveSFUSocketHandler,
    internal val callStatsClient: CallStats,
    private val coroutineScope: CoroutineScope
) : IDyteHive {
    /**
     * Transport event collectors run on this Default-dispatcher scope, apart from the injected
     * `coroutineScope` that carries device, producer and consumer work.
     */
    private val defScope =
        CoroutineScope(Dispatchers.Default)
    /**
     * Stays null until `init`. Both transport builders dereference it with `!!` inside their try
     * blocks, so calling them earlier only logs an error and leaves the transport null.
     */
    private var _device: HiveDevice? = null
    /**
     * Replaced only when it is null or reports not connected. `cleanupTransport` closes it and
     * sets it back to null.
     */
    internal var _sendTransport: HiveTransport? = null
    internal var _recvTransport: HiveTransport? = null
    /**
     * Keyed by consumer id. `initConsumer` adds entries; `handleCloseConsumer` removes them on a
     * consumer's "close" event; `cleanupConsumers()` clears them all.
     */
    internal val _consumers = mutableMapOf<String, HiveConsumer>()
    /**
     * Keyed by `ProducerType.toString()`, so the string-typed methods such as
     * `pauseProducer("MIC")` find the same entries the typed share methods store. `removeProducer`
     * leaves the entry in place, so the share methods check `closed` before reusing one.
     */
    internal val _producers = mutableMapOf<String, HiveProducer>()
    private val producers: Map<String, HiveProducer> get() = _producers
    /**
     * Maps a remote producer id to the consumer id made for it. `handleNewConsumer` uses it to
     * skip producers that are already consumed. It is cleared whenever a receive transport is
     * built and in `cleanupConsumers()`, and `closeConsumers` removes single entries.
     */
    override val producerIdToConsumerIdMap = mutableMapOf<String, String>()
    override val consumers: Map<String, HiveConsumer> get() = _consumers
    /**
     * Filled only when the consumer's peer is found in `data.joined`. The pause, resume and close
     * handlers stop early for a consumer that has no entry here.
     */
    private val consumersToParticipants =
        hashMapOf<String, DyteJoinedMeetingParticipant>()

    private var _controllerContainer = controllerContainer
    /**
     * Set by `init` when camera or microphone publishing is allowed, recreated by `refreshTracks`,
     * and created on demand by the unmute methods. `selfTrack` exposes both.
     */
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null
    /**
     * Exposed to `IDyteHive` users through `observerFlow`.
     */
    internal val observer = MutableSharedFlow<HiveEmitData>()
    internal val producerCloseMutex = Mutex()

    /** Forwards the user media events (see [init]); Controller.release cancels it. */
    internal var userMediaCollector: Job? = null
    override val sfuSocketHandler: HiveSFUSocketHandler get() = socketHandler

    override fun init() {
        // The logger goes only to the device created below.
        val hiveLogger = HiveLogger()

        // The media utils get the platform before any track is fetched from them further down in
        // this method.
        _controllerContainer.platformUtilsProvider.mediaUtils.setPlatform(
            _controllerContainer.platformUtilsProvider.platformUtils.getOsName()
        )

        // creating device for auto negotiator
        _device = HiveDevice(
            HiveDeviceOptions(),
            coroutineScope,
            hiveLogger
        )

        // Call stats are authenticated and started before local tracks are set up, so later
        // producer and consumer registrations reach a running client.
        startCallStats()

        // forward user media events to this hive until the client is released, which cancels
        // this collector
        userMediaCollector = CoroutineScope(
            Dispatchers.Default
        ).launch {
            // The collector gets this instance so user media events can act on the hive's
            // producers and self state.
            DyteUserMedia.observer.collect(ScreenShareStoppedCollector(this@DyteHive))
        }

        // local media
        val config = _controllerContainer.metaController.meetingConfig

        // video
        if (_controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA) && _controllerContainer.selfController.canPublishVideo() && config.enableVideo) {
            DyteLogger.info("DyteHive: init: creating video track")
            // Takes the media utils' existing `videoTrack` property, while `refreshTracks` and
            // `unmuteSelfVideo` call `createVideoTrack()`.
            localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
            // Only the video track is put on the self participant here. The audio branch below
            // records only `_audioEnabled`.
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.self._videoEnabled = true
        } else {
            DyteLogger.info("DyteHive: init with no camera")
        }

        // audio
        if (_controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE) && _controllerContainer.selfController.canPublishAudio() && config.enableAudio) {
            DyteLogger.info("DyteHive: init: creating audio track")
            localAudioTrack =
                _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            _controllerContainer.selfController.self._audioEnabled = true
        } else {
            DyteLogger.info("DyteHive: init with no microphone")
        }
    }

    private fun startCallStats() {
        // Authenticates with this peer's id before starting the periodic ping stats that
        // `leaveCall` later stops.
        callStatsClient.authenticate(AuthPayload(_controllerContainer.metaController.peerId))
        callStatsClient.startPingStats(7000L)
    }

    override val observerFlow get() = observer

    internal fun stringToSessionDescriptionType(type: String): SessionDescriptionType? {
        // Lowercasing with `Locale.ROOT` makes matching independent of the device locale, so
        // "Answer" and "ANSWER" both map to `Answer`. Any other string yields null, which
        // `handleProducerClose` turns into a caught exception.
        return when (type.lowercase(Locale.ROOT)) {
            "answer" -> SessionDescriptionType.Answer
            "pranswer" -> SessionDescriptionType.Pranswer
            "rollback" -> SessionDescriptionType.Rollback
            "offer" -> SessionDescriptionType.Offer
            else -> null
        }
    }

    override suspend fun setupTransports(iceServers: List<IceServerData>?) {
        // With null servers, the list is fetched from the API client. An empty list is used as is.
        val list = iceServers ?: _controllerContainer.apiClient.getICEServers().iceServers

        // Send transport first, then receive. Each call returns early when its transport already
        // exists and is connected.
        createWebRtcTransportProd(null, list)

        createWebRtcTransportRecv(null, list)
    }

    // answers a remote offer and sends the answer to the SFU as subscriber
    internal suspend fun negotiate(
        transport: HiveTransport,
        offer: SessionDescription
    ): SessionDescription {
        // set remote offer to create an answer
        val sdp = transport.setRemoteOffer(offer)

        // now renegotiate
        val id = transport.id!!
        // The local answer is sent with target SUBSCRIBER and its type in lowercase string form,
        // the same encoding `handleProducerClose` uses for publisher offers.
        val answer = media.SessionDescription(
            Target.SUBSCRIBER,
            sdp.type.toString().lowercase(),
            sdp.sdp
        )

        socketHandler.renegotiateSessionDescription(
            RenegotiateRequest(
                id,
                answer
            )
        )

        // Returns the local answer produced by `setRemoteOffer`, not the proto copy sent to the
        // SFU.
        return sdp
    }

    private suspend fun handleTransport(transport: HiveTransport, consuming: Boolean) {
        // `launchIn` returns at once, so this suspend function never waits. Each transport event
        // goes to a `TransportEventHandler` that knows whether the transport consumes or produces.
        transport.observer.onEach(
            TransportEventHandler(
                consuming,
                this@DyteHive,
                transport
            )::invoke
        ).launchIn(defScope)
    }

    /**
     * Method to create WebRTC receive Transport
     *
     * @param model transport creation data, not used by hive
     * @param iceServers ice servers; only those with a username are used
     */
    override suspend fun createWebRtcTransportRecv(
        model: WebRtcCreateTransportModel?,
        iceServers: List<IceServerData>
    ) {
        // A transport that exists but reports not connected is replaced by a new one.
        if (_recvTransport != null && _recvTransport!!.getConnected()) {
            return
        }

        // Servers with a null or blank username are dropped. For a kept entry, `credential!!`
        // throws when the credential is null, and this runs before the try, so that error reaches
        // the caller. Example: entries (a, no user) and (b, user "u", credential "c") give one
        // `IceServer([b], "u", "c")`.
        val hiveIceServers =
            iceServers.filter { !it.username.isNullOrBlank() }.map {
                IceServer(
                    listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!
                )
            }
        try {
            val transport = _device!!.createRecvTransport(
                HiveTransportOptions(
                    hiveIceServers,
                )
            )
            // The event collector is launched before `connect`, so transport events raised while
            // connecting go to `TransportEventHandler`.
            transport.init()
            handleTransport(transport, true)
            transport.connect()
            callStatsClient
                .registerConsumingTransport(TransportFacade(true, null, transport))
            // Assigned only after every step has succeeded. On failure the previous value,
            // possibly a disconnected transport, stays, and the log line below prints its id.
            _recvTransport = transport
            // A new receive transport starts with no consumed producers, so `handleNewConsumer`
            // will not skip producers consumed on the previous one.
            producerIdToConsumerIdMap.clear()
        } catch (exp: Exception) {
            DyteLogger.error("DyteHive: Error on creating recv transport: $exp")
        }
        DyteLogger.info("DyteHive: Recv Transport created with ID = ${_recvTransport?.id}")
    }

    /**
     * Method to create WebRTC send Transport
     *
     * @param model transport creation data, not used by hive
     * @param iceServers ice servers; only those with a username are used
     */
    override suspend fun createWebRtcTransportProd(
        model: WebRtcCreateTransportModel?,
        iceServers: List<IceServerData>
    ) {
        // Mirrors the receive check. A connected send transport is reused, and producers already
        // made on it are left alone.
        if (_sendTransport != null && _sendTransport!!.getConnected()) {
            return
        }

        // Same filtering as for the receive transport, including the `credential!!` throw outside
        // the try.
        val hiveIceServers =
            iceServers.filter { !it.username.isNullOrBlank() }.map {
                IceServer(
                    listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!
                )
            }
        try {
            val transport = _device!!.createSendTransport(
                HiveTransportOptions(
                    hiveIceServers,
                )
            )
            transport.init()
            // `false` marks this transport as producing for its event handler. Call stats register
            // it as the producing transport.
            handleTransport(transport, false)
            transport.connect()
            callStatsClient
                .registerProducingTransport(TransportFacade(true, null, transport))
            _sendTransport = transport
        } catch (exp: Exception) {
            DyteLogger.error("DyteHive: Error on creating send transport: $exp")
        }
        DyteLogger.info("DyteHive: Send transport created with ID = ${_sendTransport?.id}")
    }

    /**
     * Method to handle pause consumer used in hive flow.
     *
     * @param id id of the consumer to pause
     */
    override fun handlePauseConsumer(id: String) {
        // All lookups and controller callbacks run on the main thread. The server request and the
        // local pause are launched on `coroutineScope` and may finish after this block returns.
        _controllerContainer.platformUtilsProvider.platformUtils.runOnMainThread {
            val consumer = _consumers[id]
            if (consumer == null) {
                DyteLogger.warn("DyteHive::handlePauseConsumer::No consumer found for $id")
                return@runOnMainThread
            }

            val participant = consumersToParticipants[id]

            // Without a participant mapping nothing is paused, neither locally nor on the server,
            // even though the consumer exists.
            if (participant == null) {
                DyteLogger.warn(
                    "DyteHive::handlePauseConsumer::No participant found for consumer id $id"
                )
                return@runOnMainThread
            }

            val isAudioTrack = consumer.track is AudioStreamTrack

            // The try covers only building the request and launching the coroutine. Failures
            // inside `pauseConsumerToggle` are not caught here.
            try {
                val req = ConsumerToggleRequest(id, pause = true)
                coroutineScope.launch {
                    pauseConsumerToggle(req)
                }
            } catch (exp: Exception) {
                DyteLogger.error("DyteHive: Error on pausing consumer $id: $exp")
            }
            // The local pause is launched separately, so its order relative to the server toggle
            // above is not fixed.
            coroutineScope.launch {
                consumer.pause()
            }

            // this function only handles video tracks for now.
            if (!isAudioTrack) {
                val appData = consumer.appData
                // Screen-share video ends the peer's screen share instead of muting their camera.
                // If the peer is no longer in `data.joined`, no event is sent.
                if (appData?.get("screenShare") == true) {
                    val sharerParticipant =
                        data
                            .joined
                            .find {
                                it.id == participant.id
                            }
                            ?: return@runOnMainThread

                    _controllerContainer
                        .participantController
                        .onPeerScreenSharedEnded(
                            sharerParticipant
                        )
                    return@runOnMainThread
                }
                _controllerContainer
                    .participantController
                    .onParticipantVideoMuted(participant)
            }
        }
    }


    /**
     * cleans up the [_sendTransport] and [_recvTransport]
     */
    override suspend fun cleanupTransport() {
        // Only the transports are closed and cleared. Producer and consumer maps are left for the
        // cleanup methods.
        _sendTransport?.close()
        _recvTransport?.close()
        _sendTransport = null
        _recvTransport = null
        DyteLogger.info("DyteHive: Transports are closed")
    }

    override fun handleResumeConsumer(id: String) {
        DyteLogger.info("DyteHive::handleResumeConsumer::$id")
        // Mirrors `handlePauseConsumer`: main-thread lookup, a launched server toggle with `pause
        // = false`, and a separately launched local resume.
        _controllerContainer.platformUtilsProvider.platformUtils.runOnMainThread {
            val consumer = _consumers[id]
            if (consumer == null) {
                DyteLogger.warn("DyteHive::handleResumeConsumer::" + "No consumer found for $id")
                return@runOnMainThread
            }

            val participant = consumersToParticipants[id]
            if (participant == null) {
                DyteLogger.warn("DyteHive::handleResumeConsumer::" + "No participant found for consumer id $id")
                return@runOnMainThread
            }

            // Only video consumers produce participant events. A resumed audio consumer is resumed
            // silently.
            val isVideoTrack = consumer.track is VideoStreamTrack

            try {
                val req = ConsumerToggleRequest(
                    id,
                    false,
                )
                coroutineScope.launch {
                    resumeConsumerToggle(req)
                }
            } catch (e: Exception) {
                DyteLogger.error("DyteHive: Error on resuming consumer $id: $e")
            }

            coroutineScope.launch {
                consumer.resume()
            }

            if (isVideoTrack) {
                if (consumer.appData?.get("screenShare") == true) {
                    DyteLogger.info("DyteHive::handleResumeConsumer::" + "screenShare")
                    val screenShareParticipant = data.joined.firstOrNull{ it.id == participant.id } ?: return@runOnMainThread
                    // The cast is safe because `isVideoTrack` was checked. The resumed screen
                    // track is set on the participant before the start event is sent.
                    screenShareParticipant._screenShareTrack = consumer.track as VideoStreamTrack
                    _controllerContainer.participantController.onPeerScreenShareStarted(screenShareParticipant)
                } else {
                    DyteLogger.info("DyteHive::handleResumeConsumer::" + "camTrack")
                    // A camera consumer reports unmute together with its track, so listeners can
                    // attach the same track object.
                    _controllerContainer.participantController.onParticipantVideoUnmuted(participant,consumer.track as VideoStreamTrack)
                }
            }
        }
    }

    suspend fun handleProducerClose(
        producerType: ProducerType,
        producer: HiveProducer,
        offer: SessionDescription,
        cb: suspend (SessionDescription) -> Any
    ) {
        // The close request carries the producer id and the local offer as PUBLISHER, lowercased
        // like the answer in `negotiate`.
        val req = ProducerCloseRequest(
            producerId = producer.id,
            sdp = media.SessionDescription(
                sdp = offer.sdp,
                type = offer.type.toString().lowercase(),
                target = Target.PUBLISHER
            )
        )

        try {
            val res = socketHandler.closeProducer(req)
            // A null response or description, or a type that `stringToSessionDescriptionType` does
            // not know, throws here. The catch logs it and `cb` is never called.
            val description = res!!.description!!
            val answer = SessionDescription(
                stringToSessionDescriptionType(description.type)!!,
                description.sdp
            )
            cb(answer)
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Producer close error: $e")
        }
    }

    suspend fun handleProducer(
        producerType: ProducerType,
        producer: HiveProducer,
        onDisconnect: () -> Unit
    ) {
        val producerCollector = ProducerCloseCollector(producer, this, producerType, onDisconnect)
        // Suspends until the producer's observer completes, which is why `createProducer` runs it
        // in a launched coroutine.
        producer.observer.collect(producerCollector)
    }

    private suspend fun createProducer(
        producerType: ProducerType,
        producerOptions: HiveProducerOptions,
        onDisconnect: () -> Unit
    ) {
        DyteLogger.info("DyteHive::createProducer::${producerType.name}")
        // Without an open send transport the request is only logged. The caller gets no error and
        // no producer is stored.
        if ((_sendTransport == null) || (_sendTransport?.closed == true)) {
            DyteLogger.info("DyteHive: cannot create producer, transport closed")
            return
        }

        try {
            // A failure in `produce` skips everything below, including the map entry and
            // call-stats registration.
            val producer = _sendTransport!!.produce(options = producerOptions)
            DyteLogger.info("DyteHive: got producer, ${producer.kind}")
            coroutineScope.launch {
                handleProducer(producerType, producer, onDisconnect)
            }
            // A second producer of the same type overwrites the earlier entry, which is then no
            // longer reachable through the map.
            _producers[producerType.toString()] = producer

            val producerFacade = ProducerFacade(
                true,
                producer = producer
            )

            this.callStatsClient.registerProducer(producerFacade)

            // Only a producer whose app data marks it as screen share starts the self screen
            // share. The camera and mic options set false or no app data.
            if (producer.appData["screenShare"] == true) {
                _controllerContainer.participantController.onPeerScreenShareStarted(_controllerContainer.selfController.self)
                _controllerContainer.selfController.emitEvent(ScreenShareStartedNotifier)
            }
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Create Producer Error for $producerType: $e")
        }
    }

    /**
     * Pauses locally only and sends no `ProducerToggleRequest`, unlike `pauseCam` and `pauseMic`.
     */
    override suspend fun pauseProducer(type: String) {
        DyteLogger.info("DyteHive::pauseProducer::$type")
        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: PauseProducer: Producer type = $type not found")
            return
        }
        producer.pause()
        DyteLogger.info("DyteHive: $type producer id = ${producer.id} paused")
    }

    override suspend fun resumeProducer(type: String) {
        DyteLogger.info("DyteHive::resumeProducer::${type}")
        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeProducer: Producer type = $type not found")
            return
        }
        producer.resume()
        DyteLogger.info("DyteHive: $type producer id = ${producer.id} resumed")
    }

    /**
     * `stopTracks` of null or false leaves the track running so it can be given to a new producer.
     * Only `true` stops it. The close is launched, so this returns before the producer is closed.
     */
    override fun removeProducer(type: String, stopTracks: Boolean?) {
        DyteLogger.info("DyteHive::removeProducer::$type::stopTrack? $stopTracks")
        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: Producer type = $type not found")
            return
        }
        if (stopTracks == true) {
            producer.track.stop()
        }
        coroutineScope.launch {
            producer.close(null)
        }
    }

    /**
     * Closes each producer in turn but keeps the entries, unlike `cleanupProducers`, which clears
     * the map afterwards.
     */
    override suspend fun stopAllProducers() {

        DyteLogger.info("DyteHive::stopAllProducers::")
        _producers.forEach {
            DyteLogger.info("DyteHive: StopAllProducers: Closing producer type = ${it.key}")
            val producer = it.value
            producer.close(null)
        }
    }

    override suspend fun resetVideoProducers(
        videoTrack: MediaStreamTrack?,
        screenShareTrack: MediaStreamTrack?
    ) {
        DyteLogger.info("DyteHive::resetVideoProducers::")
        // Each track is re-shared only when given, and the old producer is removed without
        // stopping its track. Because `removeProducer` only launches the close, `shareCam` may
        // still find the old producer open and replace its track instead of making a new one.
        if (videoTrack != null) {
            removeProducer(ProducerType.CAM.toString(), false)
            shareCam(videoTrack)
        }

        if (screenShareTrack == null) {
            return
        }

        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
        // Re-shares screen video only. Screen-share audio is left untouched.
        shareScreen(screenShareTrack, null)
    }

    override suspend fun pauseCam() {
        DyteLogger.info("DyteHive::pauseCam::")
        val camProducer = producers[ProducerType.CAM.toString()]
        if (camProducer == null) {
            DyteLogger.info("DyteHive: PauseCam: could not find cam producer")
            return
        }
        // Pauses locally first, then tells the server. The toggle is sent even if the producer was
        // already paused, and its result is ignored.
        camProducer.pause()

        val req = ProducerToggleRequest(
            producerID = camProducer.id,
            paused = true
        )

        socketHandler.toggleProducer(req)
    }

    override suspend fun resumeCam() {
        DyteLogger.info("DyteHive::resumeCam::")
        val camProducer = producers[ProducerType.CAM.toString()]
        if (camProducer == null) {
            DyteLogger.info("DyteHive: ResumeCam: could not find cam producer")
            return
        }
        camProducer.resume()

        val req = ProducerToggleRequest(
            producerID = camProducer.id,
            paused = false
        )
        socketHandler.toggleProducer(req)
    }

    override suspend fun pauseMic() {
        DyteLogger.info("DyteHive::pauseMic::")
        val micProducer = producers[ProducerType.MIC.toString()]
        if (micProducer == null) {
            DyteLogger.info("DyteHive: PauseMic: could not find mic producer")
            return
        }

        // Repeated calls are idempotent: a second `pauseMic` returns here without sending another
        // toggle.
        if (micProducer.paused) {
            DyteLogger.info("DyteHive: PauseMic: mic producer already paused")
            return
        }

        micProducer.pause()

        val req = ProducerToggleRequest(
            producerID = micProducer.id,
            paused = true
        )

        socketHandler.toggleProducer(req)
    }

    override suspend fun resumeMic() {
        DyteLogger.info("DyteHive: ResumeMic")
        val micProducer = producers[ProducerType.MIC.toString()]
        if (micProducer == null) {
            DyteLogger.info("DyteHive: ResumeMic: could not find mic producer")
            return
        }

        // The mirror check for resume: a mic that is not paused sends no toggle.
        if (!micProducer.paused) {
            DyteLogger.info("DyteHive: ResumeMic: mic producer already resumed")
            return
        }

        micProducer.resume()

        val req = ProducerToggleRequest(
            producerID = micProducer.id,
            paused = false
        )
        socketHandler.toggleProducer(req)
    }

    override fun disableCam() {
        DyteLogger.info("DyteHive::disableCam::")
        // Passing null keeps the camera track running, so a later `shareCam` can reuse it.
        removeProducer(ProducerType.CAM.toString(), null)
    }

    override fun disableMic() {
        DyteLogger.info("DyteHive::disableMic::")
        removeProducer(ProducerType.MIC.toString(), null)
    }

    override fun disableScreenShare() {
        DyteLogger.info("DyteHive::disableScreenShare::")
        // Both screen-share types are removed. A missing audio producer is only logged.
        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), null)
        removeProducer(ProducerType.SCREENSHARE_AUDIO.toString(), null)
    }

    override suspend fun replaceTrack(type: String, track: MediaStreamTrack) {
        DyteLogger.info("DyteHive::replaceTrack::$track")
        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: ReplaceTrack: Producer type = $type not found")
            return
        }

        // The track is swapped on the existing producer. When no producer of `type` exists,
        // nothing is created.
        producer.replaceTrack(track)
        DyteLogger.info("DyteHive: Track replaced with id = ${track.id} on producer $type")
    }

    private fun handleConsumer(consumer: HiveConsumer) {
        DyteLogger.info("DyteHive::handleConsumer::" + consumer.kind.name)
        // Only the "close" event is acted on. Collection runs on `coroutineScope` for as long as
        // the consumer's observer emits.
        consumer.observer.onEach { event ->
            if (event.eventName == "close") {
                handleCloseConsumer(consumer.id)
            }
        }.launchIn(coroutineScope)
    }

    /**
     * Updates participant state for a closed consumer and then drops its map entries. Any early
     * return leaves the entries in place.
     */
    private fun handleCloseConsumer(consumerId: String) {
        val consumer = _consumers[consumerId]
        if (consumer == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No consumer found for $consumerId")
            return
        }
        val appData = consumer.appData
        val peer = consumersToParticipants[consumerId]
        if (peer == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No participant found for consumer id $consumerId")
            return
        }
        // A closed screen-share audio consumer sends no event but is still removed below.
        if (appData != null && appData["screenShare"] == true) {
            if (consumer.kind == MediaStreamTrackKind.Video) {
                // Looks the participant up in the controller container's participant list, not in
                // `data.joined` as the other paths do. If it is missing, the method returns before
                // the map entries are removed.
                val participant =
                    _controllerContainer.participants.joined
                        .firstOrNull { it.id == peer.id }
                        ?: return
                participant._screenShareTrack = null
                _controllerContainer.participantController.onPeerScreenSharedEnded(participant)
            }
        } else {
            if (consumer.kind == MediaStreamTrackKind.Video) {
                _controllerContainer.participantController.onParticipantVideoMuted(peer)
            } else {
                _controllerContainer.participantController.onPeerAudioMuted(
                    WebSocketPeerMuteModel(
                        peer.id
                    )
                )
            }
        }
        _consumers.remove(consumer.id)
        consumersToParticipants.remove(consumerId)
    }

    private fun initConsumer(consumer: HiveConsumer?) {
        // A null consumer is ignored, which lets retry results be passed in directly.
        if (consumer == null) {
            return
        }
        DyteLogger.info("DyteHive::initConsumer::" + consumer.kind.name)
        // Call-stats registration is launched and not awaited, so the consumer is usable before it
        // completes.
        coroutineScope.launch {
        callStatsClient.registerConsumer(ConsumerFacade(true, null, consumer))
        }
        handleConsumer(consumer)
        // Registered even when no participant mapping exists; such a consumer is later ignored by
        // the pause, resume and close handlers.
        _consumers[consumer.id] = consumer
        producerIdToConsumerIdMap[consumer.producerId] = consumer.id
    }

    override suspend fun consumePeer(producingPeerId: String) {
        DyteLogger.info("DyteHive::consumePeer::" + producingPeerId)
        if (_recvTransport == null || _recvTransport!!.closed) {
            // `Error` is not an `Exception`, so callers that catch only `Exception` do not catch
            // this.
            throw Error("Receiving transport not connected")
        }
        val results = mutableListOf<CompletableDeferred<HiveConsumer>>()
        try {
            // If `consumePeer` itself throws, the error is logged and the method goes on with an
            // empty list, making no consumers and no retries.
            results.addAll(
                _recvTransport!!.consumePeer(
                    producingPeerId,
                    emptyMap()
                )
            )
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on consuming peer", e)
        }
        val failedTasks: MutableList<Exception> =
            mutableListOf<Exception>()


        // Deferreds are awaited in order. One consumer's failure does not stop the others:
        // creation-task failures are queued for a retry, and other failures are only logged.
        for (result in results) {
            try {
                val consumer = result.await()
                val participant =
                    data.joined
                        .firstOrNull { it.id == consumer.peerId }
                if (participant != null) {
                    if (consumer.track.kind == MediaStreamTrackKind.Video) {
                        if (consumer.appData?.get("screenShare") == true) {
                            val participantDB =
                                data.joined
                                    .firstOrNull { participant.id == it.id }
                            if (participantDB != null) {
                                participantDB._screenShareTrack = consumer.track as VideoStreamTrack
                                _controllerContainer.participantController.onPeerScreenShareStarted(
                                    participantDB)
                            }
                        } else {
                            // The paused flag sets the initial state. Example: a paused consumer
                            // gives `_videoEnabled = false` and `onPeerVideoMuted`, but its track
                            // is still assigned.
                            participant._videoEnabled = !consumer.paused
                            participant._videoTrack = consumer.track as VideoStreamTrack
                            if (participant._videoEnabled) {
                                _controllerContainer.participantController.onPeerVideoUnmuted(
                                    WebSocketConsumerResumedModel(
                                        participant.id
                                    )
                                )
                            } else {
                                _controllerContainer.participantController.onPeerVideoMuted(
                                    WebSocketConsumerClosedModel(participant.id)
                                )
                            }
                        }
                    } else {
                        // Screen-share audio changes no participant state. It is only mapped and
                        // initialised.
                        if (consumer.appData?.get("screenShare") != true) {
                            participant._audioEnabled = !consumer.paused
                            if (participant._audioEnabled) {
                                _controllerContainer.participantController.onPeerAudioUnmuted(
                                    WebSocketPeerMuteModel(participant.id)
                                )
                            } else {
                                _controllerContainer.participantController.onPeerAudioMuted(
                                    WebSocketPeerMuteModel(participant.id)
                                )
                            }
                        }
                    }
                    // Only consumers whose peer is in `data.joined` are mapped to a participant.
                    consumersToParticipants.put(consumer.id, participant)
                }
                initConsumer(consumer)
            } catch (e: Exception) {
                if(e is HiveConsumerCreationTaskException) {
                    failedTasks.add(e)
                } else {
                    DyteLogger.error("DyteHive: Unknown error on consume peer: " + e)
                }
            }
        }
        // Consumers whose creation failed once get a single retry
        val retryConsumers = _recvTransport!!.retryFailedConsumerCreationTasks(failedTasks)
        for (retryResult in retryConsumers) {
            try {
                val consumer = retryResult.await()
                initConsumer(consumer)
            } catch (e: Exception) {
                if(e is HiveConsumerCreationTaskException) {
                    DyteLogger.error("DyteHive: Consumer creation failed second time")
                } else {
                    DyteLogger.error("DyteHive: Unknown error on consume peer: " + e)
                }

            }
        }
    }

    override suspend fun handleNewConsumer(
        hiveConsumerOptions: HiveConsumerOptions
    ) {
        // Without an open receive transport the request is dropped silently, unlike `consumePeer`,
        // which throws.
        if (_recvTransport == null || _recvTransport!!.closed) return

        DyteLogger.info("DyteHive::handleNewConsumer::")

        try {
            val consumer = _recvTransport!!.consume(hiveConsumerOptions).await()
            // consumePeer may have consumed this producer while this request waited for the
            // transport; that consumer stays, and so does the state set since (a pause, say).
            if (producerIdToConsumerIdMap.containsKey(consumer.producerId)) return

            var screenShare = false

            // Only the first joined participant with the consumer's peer id is used. With none, no
            // state changes and no mapping is stored.
            data.joined.filter {
                it.id == consumer.peerId
            }.getOrNull(0)?.let {

                if (consumer.track.kind == MediaStreamTrackKind.Video) {
                    // The screen-share flag comes from the options' app data, not from the
                    // consumer as in `consumePeer`.
                    screenShare = hiveConsumerOptions.appData?.get("screenShare") == true

                    if (screenShare) {
                        data.joined.find { participant ->
                            participant.id == it.id
                        }?.let {
                            it._screenShareTrack = consumer.track as VideoStreamTrack

                            _controllerContainer.participantController.onPeerScreenShareStarted(
                                it
                            )
                        }
                    } else {

                        // A null paused flag counts as enabled. Example: null gives true, true
                        // gives false, and false gives true.
                        it._videoEnabled = hiveConsumerOptions.paused?.not() ?: true

                        it._videoTrack = consumer.track as VideoStreamTrack

                        if (it._videoEnabled) {
                            _controllerContainer.participantController.onPeerVideoUnmuted(
                                WebSocketConsumerResumedModel(it.id)
                            )
                        } else {
                            _controllerContainer.participantController.onPeerVideoMuted(
                                WebSocketConsumerClosedModel(it.id)
                            )
                        }
                    }
                } else {
                    screenShare = hiveConsumerOptions.appData?.get("screenShare") == true

                    if (!screenShare) {
                        // Same null-means-enabled rule for audio. Screen-share audio skips this
                        // block.
                        it._audioEnabled = hiveConsumerOptions.paused?.not() ?: true

                        if (it._audioEnabled) {
                            _controllerContainer.participantController.onPeerAudioUnmuted(
                                WebSocketPeerMuteModel(it.id)
                            )
                        } else {
                            _controllerContainer.participantController.onPeerAudioMuted(
                                WebSocketPeerMuteModel(it.id)
                            )
                        }


                    }
                }


                // The mapping is stored for every consumer whose peer is found, screen-share audio
                // included.
                consumersToParticipants[consumer.id] = it
            }



            // Runs even when no participant was found, so the consumer is still tracked and its
            // close events handled.
            initConsumer(consumer)
        } catch (ex: Exception) {

            when (ex) {
                is HiveConsumerCreationTaskException -> {
                    // Only the one failed task is retried, once; if the retry fails again, the
                    // error is logged and not retried further. A receive transport gone meanwhile
                    // (the call was left) drops the request, as above.
                    _recvTransport?.retryFailedConsumerCreationTasks(
                        consumerCreationTasks = listOf(ex)
                    )?.first()?.run {
                        try {
                            initConsumer(await())
                        } catch (ex: Exception) {
                            if (ex is HiveConsumerCreationTaskException) {
                                DyteLogger.error("DyteHive: Failed to complete consumer creation task again")
                            } else {
                                DyteLogger.error("DyteHive: Unknown error on creating consumer: $ex")
                            }
                        }
                    }
                }

                else -> {
                    DyteLogger.error("DyteHive: Unknown error on creating consumer: $ex")
                }
            }
        }
    }

    override suspend fun closeConsumer(consumerId: String, force: Boolean?) {
        DyteLogger.info("DyteHive::closeConsumer::"+consumerId)
        closeConsumers(consumerIds = listOf(consumerId), force = force)
    }

    override suspend fun closeConsumers(consumerIds: List<String>, force: Boolean?) {
        DyteLogger.info("DyteHive::closeConsumers::")

        // After a successful server request, consumers are always closed locally, whatever `force`
        // is.
        var closeLocally = true

        // Unknown ids are logged and dropped. Example: for ids [a, b] with only a known, the
        // request carries [a] and only a is closed.
        val filteredConsumerIds = consumerIds.filter { id ->
            _consumers[id].let {
                if (it == null) {
                    DyteLogger.info("DyteHive: CloseConsumer: Consumer Id = $id not found")
                }
                it != null
            }
        }

        val closeConsumerMutex = Mutex()
        try {
            // With no known ids, no request is sent and the local loop does nothing.
            if (filteredConsumerIds.isNotEmpty()) {
                val req = ConsumerCloseRequest(filteredConsumerIds)
                closeConsumerMutex.withLock {
                    socketHandler.closeConsumer(req)
                }
            }
        } catch (e: Exception) {
            DyteLogger.info("DyteHive: Error on Closing Consumer: $e")
            // If the server request failed, consumers are closed locally only when forced
            closeLocally = force ?: false
        }

        if (!closeLocally) return

        // Only the producer mapping is removed here. `_consumers` and `consumersToParticipants`
        // are not touched by this method.
        filteredConsumerIds.forEach { consumerId ->
            val consumer = consumers[consumerId]
            producerIdToConsumerIdMap.remove(consumer?.producerId)
            consumer?.close("Manually closed")
        }
    }

    override suspend fun cleanupConsumers(peerId: String?) {
        DyteLogger.info("DyteHive::cleanupConsumers::$peerId")
        // A null `peerId` selects every consumer. Otherwise only consumers from that peer are
        // selected.
        val consumerIds: ArrayList<String> = arrayListOf()
        _consumers.values.forEach { consumer ->
            if (peerId != null) {
                if (consumer.peerId == peerId) {
                    consumerIds.add(consumer.id)
                }
            } else consumerIds.add(consumer.id)
        }
        // Forced, so consumers are closed locally even if the server request fails.
        closeConsumers(consumerIds, true)
    }

    override suspend fun cleanupConsumers() {
        DyteLogger.info("DyteHive::cleanupConsumers::")
        // Closes on a copy of the values so changes to `_consumers` during closing do not disturb
        // the loop. No server request is made.
        ArrayList(_consumers.values).forEach { consumer ->
            if (!consumer.closed) {
                consumer.close("disconnection cleanup")
            }
        }
        // All three consumer maps are cleared together so the next consume on a new transport
        // starts clean.
        _consumers.clear()
        consumersToParticipants.clear()
        producerIdToConsumerIdMap.clear()
        DyteLogger.info("DyteHive::cleanupConsumers")
    }

    override suspend fun cleanupProducers(reason: String?) {
        DyteLogger.info("DyteHive::cleanupProducers::")
        // Iterates a copy of the values, closes those still open, then clears the map whatever the
        // outcome.
        ArrayList(_producers.values).forEach { producer ->
            if (!producer.closed) {
                // falls back to a generic reason when none is given
                if (reason?.let { producer.close(it) } == null) {
                    producer.close("disconnection cleanup")
                }
            }
        }
        _producers.clear()
        DyteLogger.info("DyteHive::cleanupProducers")
    }

    override suspend fun refreshTracks() {
        DyteLogger.info("DyteHive::refreshTracks::")
        // New tracks replace the fields only. Producers and the self participant keep their
        // previous tracks until they are re-shared.
        localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack();
        localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack();
    }

    override suspend fun shareCam(videoTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive::shareCam::");
        if (videoTrack == null) return;
        // An open CAM producer is reused by swapping its track and resuming it, which also sends a
        // server toggle. A closed one is removed so a new producer is made.
        if (producers.containsKey(ProducerType.CAM.toString())) {
            val camProducer = producers.getValue(ProducerType.CAM.toString());
            if (!camProducer.closed) {
                camProducer.replaceTrack(videoTrack);
                resumeCam();
                return;
            } else {
                removeProducer(ProducerType.CAM.toString(), null)
            }
        }

        // One active encoding at full resolution (scale 1.0), so the camera is sent without
        // simulcast layers.
        val nonSimulcastEncodings = CommonRtpEncodingParameters()
        nonSimulcastEncodings.active = true;
        nonSimulcastEncodings.scaleResolutionDownBy = 1.0;

        val options = HiveCodecOptions("VP8", null);

        val appData = mapOf("screenShare" to false);
        // `getVideoStream()!!` throws when the media utils have no stream, before any producer is
        // attempted.
        val producerOptions = HiveProducerOptions(
            videoTrack,
            _controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!,
            listOf(nonSimulcastEncodings),
            options,
            false,
            null,
            null,
            appData
        );

        // `runBlocking` blocks the calling thread until `removeProducer` returns. That method only
        // launches the close, so the block is short.
        val shareCamOnDisconnect: () -> Unit = {
            runBlocking {
                removeProducer(ProducerType.CAM.toString(), null)
            }
        }

        createProducer(ProducerType.CAM, producerOptions, shareCamOnDisconnect);
        // These self updates and the notifier run whether or not `createProducer` stored a
        // producer. The self track is set to `localVideoTrack`, not to the `videoTrack` argument.
        _controllerContainer.selfController.self._videoEnabled = true;
        _controllerContainer.selfController.self._videoTrack = localVideoTrack;
        _controllerContainer.selfController.emitEvent(CamShareNotifier);
    }

    override suspend fun shareScreen(videoTrack: MediaStreamTrack?, audioTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive: shareScreen");
        // Without a video track nothing is shared, even if an audio track is given.
        if (videoTrack == null) return;
        val videoAppData = mapOf("screenShare" to true);
        val videoOptions = HiveCodecOptions("VP8", null);
        // No encodings are passed for screen video, unlike the camera's explicit single layer.
        val videoProducerOptions =
            HiveProducerOptions(
                videoTrack,
                _controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!,
                null,
                videoOptions,
                false,
                null,
                null,
                videoAppData);
        val shareScreenVideoOnDisconnect: () -> Unit = {
            runBlocking {
                removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), null)
            }
        }
        createProducer(ProducerType.SCREENSHARE_VIDEO, videoProducerOptions, shareScreenVideoOnDisconnect);

        // Screen audio is optional. Returning here leaves just the video producer.
        if (audioTrack == null) return;

        val audioEncoding = CommonRtpEncodingParameters();
        // Screen-share audio gets bitrate priority 4.0. Its disconnect callback does nothing.
        audioEncoding.bitratePriority = 4.0;
        val audioOptions = HiveCodecOptions("opus", null);
        val audioAppData = mapOf("screenShare" to true);
        val audioProducerOptions =
            HiveProducerOptions(
                audioTrack,
                _controllerContainer.platformUtilsProvider.mediaUtils.getAudioStream()!!,
                listOf(audioEncoding),
                audioOptions,
                false,
                null,
                null,
                audioAppData);
        val shareScreenAudioOnDisconnect: () -> Unit = {}
        createProducer(ProducerType.SCREENSHARE_AUDIO, audioProducerOptions, shareScreenAudioOnDisconnect);
    }

    override suspend fun shareMic(audioTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive: shareMic")
        if (audioTrack == null) return
        // Same reuse rule as `shareCam`: an open mic producer gets the new track and is resumed,
        // and a closed one is removed first, here without stopping its track.
        if (producers.containsKey(ProducerType.MIC.toString())) {
            DyteLogger.info("DyteHive: Mic producer already exists")
            val micProducer = producers[ProducerType.MIC.toString()]!!
            if (!micProducer.closed) {
                micProducer.replaceTrack(audioTrack)
                resumeMic()
                return
            } else {
                removeProducer(ProducerType.MIC.toString(), false)
            }
        }

        val options = HiveCodecOptions("opus", null)
        val audioParams =
            HiveProducerOptions(
                audioTrack,
                _controllerContainer.platformUtilsProvider.mediaUtils.getAudioStream()!!,
                null,
                options,
                false,
                null,
                null,
                null,
            )
        // Blocks the disconnect callback until the mic producer is cleaned up
        val onDisconnect: () -> Unit = {
            runBlocking {
                removeProducer(ProducerType.MIC.toString(), false)
            }
        }
        DyteLogger.info("DyteHive: creating mic producer")
        createProducer(ProducerType.MIC, audioParams, onDisconnect)
        DyteLogger.info("DyteHive: Successfully created mic producer")
    }

    override val selfTrack: Pair<AudioStreamTrack?, VideoStreamTrack?> get() = Pair(localAudioTrack, localVideoTrack)

    override suspend fun muteSelfAudio(): Boolean {
        DyteLogger.info("DyteHive::muteSelfAudio::")
        try {
            // Before the room is joined the mic producer is not paused, but self state and events
            // still change. Unlike the video path, the local track is not disabled.
            if (!_controllerContainer.selfController._roomJoined) {
                DyteLogger.info("DyteHive: Room not joined, not pausing mic producer")
            } else {
                pauseMic()
                callStatsClient.sendAudioToggleEvent(false)
            }
            _controllerContainer.selfController.self._audioEnabled = false
            _controllerContainer.selfController.emitEvent(SelfAudioMuteNotifier)
            _controllerContainer.participantController.onAudioUpdate(
                _controllerContainer.selfController.self,
            )
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on muting self audio", err)
            return false
        }
        // Returns false only when a step above threw. A missing mic producer still returns true.
        return true
    }

    override suspend fun unmuteSelfAudio(): Boolean {
        DyteLogger.info("DyteHive: unmuteSelfAudio")
        try {
            if (localAudioTrack == null) {
                localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            }
            // The local track is enabled even when publishing is not allowed, so local state can
            // show unmuted without any producer.
            localAudioTrack!!.setEnabled(true)
            if (!canPublishAudio()) {
                DyteLogger.info("DyteHive: Not allowed to publish, skipping mic producer create/resume")
            } else {
                if (!_producers.containsKey(ProducerType.MIC.toString())) {
                    // `shareMic` is launched and not awaited, so this returns true before the mic
                    // producer exists or fails.
                    coroutineScope.launch {
                        shareMic(localAudioTrack)
                    }
                } else {
                    resumeMic()
                }
                callStatsClient.sendAudioToggleEvent(true)
            }
            _controllerContainer.selfController.self._audioEnabled = true
            _controllerContainer.selfController.emitEvent(SelfAudioUnmuteNotifier)
            _controllerContainer.participantController.onAudioUpdate(
                _controllerContainer.selfController.self,
            )
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on unmuting self audio", err)
            return false
        }
        return true
    }

    override suspend fun muteSelfVideo(): Boolean {
        DyteLogger.info("DyteHive::muteSelfVideo::")
        try {
            if (!_controllerContainer.selfController._roomJoined) {
                DyteLogger.info("DyteHive: Room not joined, not pausing cam producer")
                // Before joining, the local track itself is disabled. After joining, the producer
                // is paused and the server is told instead.
                localVideoTrack?.setEnabled(false)
            } else {
                pauseCam()
                callStatsClient.sendVideoToggleEvent(false)
            }
            _controllerContainer.selfController.self._videoEnabled = false
            _controllerContainer.selfController.emitEvent(SelfVideoMuteNotifier)
            _controllerContainer.participantController.onVideoUpdate(
                _controllerContainer.selfController.self,
            )
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on muting self video", err)
            return false
        }
        return true
    }

    /**
     * Create the local video stream and broadcast it to the room
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        DyteLogger.info("DyteHive: unmuteSelfVideo")
        try {
            if (localVideoTrack == null) {
                localVideoTrack = _controllerContainer.platformUtilsProvider.getMediaUtils().createVideoTrack()
            }

            // Check if it is allowed to publish
            if (!canPublishVideo()) {
                DyteLogger.info("DyteHive: Not allowed to publish, skipping cam producer create/resume")
            } else {
                if (!_producers.containsKey(ProducerType.CAM.toString())) {
                    // As with audio, `shareCam` is launched, so creation errors are logged there
                    // and not reported here.
                    coroutineScope.launch {
                        shareCam(localVideoTrack)
                    }
                } else {
                    resumeCam()
                }
                callStatsClient.sendVideoToggleEvent(true)
            }
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on unmuting self video", e)
            return false
        }

        // A second try so that a failure while updating self state still returns false after the
        // producer work above has been started.
        try {
            _controllerContainer.selfController.self._videoEnabled = true
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.emitEvent(SelfVideoUnmuteNotifier)

            _controllerContainer.participantController.onVideoUpdate(
                _controllerContainer.selfController.self
            )
            return true
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on unmuting self video", e)
        }
        return false
    }

    override fun startShareScreen() {
        // An open screen-share producer ends the call here. A closed one is removed so capture can
        // start again.
        if (producers.containsKey(ProducerType.SCREENSHARE_VIDEO.toString())) {
            DyteLogger.info("DyteHive: Screenshare producer already exists")
            val producer =
                producers[ProducerType.SCREENSHARE_VIDEO.toString()]

            if (!producer!!.closed) {
                DyteLogger.info("DyteHive: Screenshare producer already exists and is not closed")
                return
            } else {
                removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
            }
        }

        // The media utils call this once capture has produced a track and stream. The track is set
        // on self before the producer is created, and the disconnect callback runs
        // `stopShareScreen`.
        val ssStartedCallback: suspend (VideoStreamTrack, MediaStream) -> Unit = { ssTrack, stream ->
            _controllerContainer.selfController.self._screenShareTrack = ssTrack
            val producerOptions = HiveProducerOptions(
                ssTrack,
                stream,
                null,
                HiveCodecOptions(
                    "VP8",
                    null
                ),
                false,
                null,
                null,
                mapOf("screenShare" to true)
            )

            val onDisconnect: () -> Unit = {
                coroutineScope.launch {
                    stopShareScreen()
                }
            }
            DyteLogger.info("DyteHive: creating screen producer")
            createProducer(ProducerType.SCREENSHARE_VIDEO, producerOptions, onDisconnect)
            DyteLogger.info("DyteHive: Successfully created screen producer")
        }
        val selfController = _controllerContainer.selfController
        // Returns without waiting: the producer is created later, inside the callback, on
        // `coroutineScope`.
        _controllerContainer.platformUtilsProvider.getMediaUtils()
            .getScreenshareStream(
                ssStartedCallback,
                coroutineScope,
                selfController
            )
    }

    override suspend fun stopShareScreen() {
        _controllerContainer.selfController.self._screenShareTrack = null
        val producer =
            _producers[ProducerType.SCREENSHARE_VIDEO.toString()]
        // Only the screen-share video producer is closed here. `removeProducer` elsewhere launches
        // the same close without clearing self state.
        producer?.close(null)
        _controllerContainer.platformUtilsProvider.getMediaUtils().cleanupScreenshare()
        _controllerContainer.participantController.onPeerScreenSharedEnded(
            _controllerContainer.selfController.self
        )
        _controllerContainer.selfController.emitEvent(ScreenShareStoppedNotifier)
    }

    override suspend fun leaveCall() {
        DyteLogger.info("DyteHive::leaveCall::")
        // Muting first pauses the producers and sends toggle events while the transports are still
        // open.
        muteSelfAudio()
        muteSelfVideo()

        cleanupTransport()
        callStatsClient.stopPingStats()
        callStatsClient.sendDisconnectEvent()
        // Transports and stats are torn down whether or not the room was joined. Only the leave
        // request depends on it.
        if (!_controllerContainer.selfController._roomJoined) {
            DyteLogger.info("DyteHive::leaveCall::Room not joined, not sending PeerLeaveRequest")
            return
        }

        val req = PeerLeaveRequest(false)
        try {
            val response = socketHandler.leaveRoom(req)
            val closed =
                response?.closed
            // A null response, or one without `closed = true`, is logged as a warning and not
            // retried.
            if (closed != true) {
                DyteLogger.warn("DyteHive: Weird state on peer closed, should not happen")
            }
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on sending leave room request: $e")
        }
    }

    override fun switchCamera(deviceId: String?) {
        // Switching is done only when a local video track exists and is enabled, so a muted or
        // missing camera is left alone.
        if (localVideoTrack == null || (localVideoTrack as MediaStreamTrack).enabled != true) {
            return
        }
        return _controllerContainer.platformUtilsProvider.getMediaUtils()
            .switchCamera(deviceId)
    }


    override suspend fun produceMedia() {
        TODO("Not yet implemented")
    }

    /**
     * Returns false before the room is joined. Otherwise an on-stage webinar participant may
     * always publish, and everyone else follows their media permission. Example: a webinar
     * attendee on stage whose `canPublishAudio` is false still gets true.
     */
    private fun canPublishAudio(): Boolean {
        if (!_controllerContainer.selfController._roomJoined) {
            return false
        }
        if (_controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR
            && _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE
        ) {
            return true
        }

        return _controllerContainer.selfController.selfParticipant.permissions.media.canPublishAudio
    }

    /**
     * Same rules as `canPublishAudio`, applied to the video permission.
     */
    private fun canPublishVideo(): Boolean {
        if (!_controllerContainer.selfController._roomJoined) {
            return false
        }
        if (_controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR
            && _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE
        ) {
            return true
        }

        return _controllerContainer.selfController.selfParticipant.permissions.media.canPublishVideo
    }
}
