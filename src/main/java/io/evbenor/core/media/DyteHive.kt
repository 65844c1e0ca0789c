package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveDeviceOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import media.RenegotiateRequest
import media.Target

class DyteHive(
    private val data: DyteRoomParticipants,
    controllerContainer: IControllerContainer,
    internal val socketHandler: HiveSFUSocketHandler,
    internal val callStatsClient: CallStats
) : IDyteHive {
    /**
     * A single-thread context serializes the work HiveDevice runs on this scope, so device
     * operations never run concurrently with each other.
     */
    private val coroutineScope =
        CoroutineScope(newSingleThreadContext("DyteHive"))
    private val defScope =
        CoroutineScope(Dispatchers.Default)
    private var _device: HiveDevice? = null
    internal var _sendTransport: HiveTransport? = null
    internal var _recvTransport: HiveTransport? = null
    internal val _consumers = mutableMapOf<String, HiveConsumer>()
    internal val _producers = mutableMapOf<String, HiveProducer>()
    private val producers: Map<String, HiveProducer> get() = _producers
    override val producerIdToConsumerIdMap = mutableMapOf<String, String>()
    override val consumers: Map<String, HiveConsumer> get() = _consumers
    private val consumersToParticipants =
        hashMapOf<String, DyteJoinedMeetingParticipant>()

    private var _controllerContainer = controllerContainer
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null
    internal val observer = MutableSharedFlow<HiveEmitData>()
    internal val producerCloseMutex = Mutex()
    override val sfuSocketHandler: HiveSFUSocketHandler get() = socketHandler

    override fun init() {
        val hiveLogger = HiveLogger()

        _controllerContainer.platformUtilsProvider.mediaUtils.setPlatform(
            _controllerContainer.platformUtilsProvider.platformUtils.osName
        )

        // creating device for auto negotiator
        _device = HiveDevice(
            HiveDeviceOptions(),
            coroutineScope,
            hiveLogger as IMediaClientLogger
        )

        startCallStats()

        // forward user media events to this hive
        CoroutineScope(
            Dispatchers.Default
        ).launch {
            // This collector is launched on a fresh Default scope, not on coroutineScope or
            // defScope.
            DyteUserMedia.observer.collect(InitObserverCollector(this@DyteHive))
        }

        // local media
        val config = _controllerContainer.metaController.getMeetingConfig()

        // video
        if (_controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA) && _controllerContainer.selfController.canPublishVideo() && config.enableVideo) {
            DyteLogger.info("DyteHive: init: creating video track")
            localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.self._videoEnabled = true
        } else {
            DyteLogger.info("DyteHive: init with no camera")
        }

        // audio
        if (_controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE) && _controllerContainer.selfController.canPublishAudio() && config.enableAudio) {
            DyteLogger.info("DyteHive: init: creating audio track")
            // Unlike the video track, this audio track is stored locally and is not assigned to
            // self here.
            localAudioTrack =
                _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            _controllerContainer.selfController.self._audioEnabled = true
        } else {
            DyteLogger.info("DyteHive: init with no microphone")
        }
    }

    private fun startCallStats() {
        // Authentication is sent before ping stats start.
        callStatsClient.authenticate(AuthPayload(_controllerContainer.metaController.peerId))
        callStatsClient.startPingStats(7000L)
    }

    override val observerFlow get() = observer

    internal fun stringToSessionDescriptionType(type: String): SessionDescriptionType? {
        // Lowercasing with Locale.ROOT keeps the match independent of the device locale, so
        // "OFFER" or "Answer" still map. Any other string yields null.
        return when (type.lowercase(Locale.ROOT)) {
            "answer" -> SessionDescriptionType.Answer
            "pranswer" -> SessionDescriptionType.Pranswer
            "rollback" -> SessionDescriptionType.Rollback
            "offer" -> SessionDescriptionType.Offer
            else -> null
        }
    }

    override suspend fun setupTransports(iceServers: List<IceServerData>?) {
        // Only a null argument triggers the API fetch. An empty list is passed through as is.
        val list = iceServers ?: _controllerContainer.apiClient.getICEServers().iceServers

        // The send transport is created before the receive transport, and both share the same ICE
        // server list.
        createWebRtcTransportProd(null, list)

        createWebRtcTransportRecv(null, list)
    }

    // answers a remote offer and sends the answer to the SFU as subscriber
    private suspend fun negotiate(
        transport: HiveTransport,
        offer: SessionDescription
    ): SessionDescription {
        // set remote offer to create an answer
        val sdp = transport.setRemoteOffer(offer)

        // now renegotiate
        val id = transport.id!!
        // transport.id must be set by now, or the !! above throws before anything is sent. The
        // answer goes out with Target.SUBSCRIBER and a lowercase type string, such as "answer".
        val answer = media.SessionDescription(
            Target.SUBSCRIBER,
            sdp.type.toString().lowercase(),
            sdp.sdp
        )

        socketHandler.renegotitateSessionDescription(
            RenegotiateRequest(
                id,
                answer
            )
        )

        // The caller receives the same description that was sent to the SFU.
        return sdp
    }

    private suspend fun handleTransport(transport: HiveTransport, consuming: Boolean) {
        // The returned Job is not kept, so this collection lasts as long as defScope does.
        transport.observer.onEach(
            HandleTransportAction(
                consuming,
                this@DyteHive,
                transport
            )
        ).launchIn(defScope)
    }

}
