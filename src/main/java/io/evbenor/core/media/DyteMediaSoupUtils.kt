package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.NewConsumerCallback
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import io.webrtc.AudioTrack
import io.webrtc.VideoSource
import io.webrtc.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The SFU utils of the room-node media path. The room node makes the transports (RoomNodeController
 * asks it with CREATE_WEB_RTC_TRANSPORT); this connects them and signals the self microphone,
 * camera and screen producers through MediaSoupController (CONNECT_WEB_RTC_TRANSPORT, PRODUCE,
 * PAUSE_PRODUCER, RESUME_PRODUCER, CLOSE_PRODUCER), and turns the room node's NEW_CONSUMER and
 * CLOSE_CONSUMER pushes into other participants' tracks. Local tracks come from the platform media
 * utils. The WebRTC engine here carries no media, so there is no DTLS or RTP to describe: the
 * transports connect with [DTLS_PARAMETERS] and the producers send [RTP_PARAMETERS].
 */
internal class DyteMediaSoupUtils : IDyteMediaSoupUtils {
    /**
     * lateinit: only init sets it and every other member reads it, so init must run first.
     */
    private lateinit var controllerContainer: IControllerContainer

    /** Where the screen-share started callback runs. */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Null until the send transport connects; produceCam returns early and unmuteSelfAudio skips
     * producing until then.
     */
    private var sendTransportId: String? = null
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null
    /**
     * Set by the first audio PRODUCE; later unmutes resume this producer rather than producing
     * again.
     */
    private var audioProducerId: String? = null
    /**
     * The camera producer id is kept by MediaSoupController as videoProduceId, not here.
     */
    private var screenShareProducerId: String? = null

    /** Other peers' tracks by consumer id. */
    private val consumers = HashMap<String, RemoteTrack>()

    /**
     * screenShare tells a screen-share video consumer from a camera one when it closes.
     */
    private class RemoteTrack(val peerId: String, val track: MediaStreamTrack, val screenShare: Boolean)

    /**
     * Reads the fields on each access, so it reflects refreshTracks and unmutes.
     */
    override val selfTrack: Pair<AudioStreamTrack?, VideoStreamTrack?>
        get() = Pair(localAudioTrack, localVideoTrack)

    /**
     * Also creates the local tracks the meeting config, the permissions and the preset allow, and
     * marks them enabled on self, as DyteHive.init does.
     */
    override fun init(controllerContainer: IControllerContainer) {
        this.controllerContainer = controllerContainer
        val config = controllerContainer.metaController.meetingConfig
        val mediaUtils = controllerContainer.platformUtilsProvider.mediaUtils
        val selfController = controllerContainer.selfController
        // Device permission, the publish right and the meeting config must all allow video.
        if (controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA) && selfController.canPublishVideo() && config.enableVideo) {
            DyteLogger.info("DyteMediaSoupUtils: init: creating video track")
            localVideoTrack = mediaUtils.videoTrack
            // The video track goes on self, but for audio self only gets the enabled flag.
            selfController.self._videoTrack = localVideoTrack
            selfController.self._videoEnabled = true
        }
        if (controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE) && selfController.canPublishAudio() && config.enableAudio) {
            DyteLogger.info("DyteMediaSoupUtils: init: creating audio track")
            localAudioTrack = mediaUtils.createAudioTrack()
            selfController.self._audioEnabled = true
        }
    }

    /** There is no media device to load them into. */
    override suspend fun loadRouterRtpCapabilities(routerCapabilities: RouterCapabilitiesModel) {
        DyteLogger.info("DyteMediaSoupUtils: router RTP capabilities loaded")
    }

    /**
     * Connects the send transport, then produces the camera when self video is on.
     */
    override suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>) {
        // The room node made the transport already; this only reports it connected.
        controllerContainer.mediaSoupController.onSendTransportConnected(model.id, DTLS_PARAMETERS)
        // Set before produceCam below, which returns early while it is null.
        sendTransportId = model.id
        DyteLogger.info("DyteMediaSoupUtils: send transport ${model.id} connected")
        if (controllerContainer.selfController.self.videoEnabled) {
            localVideoTrack = controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
            produceCam()
        }
    }

    override suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>) {
        controllerContainer.mediaSoupController.onReceiveTransportConnected(model.id, DTLS_PARAMETERS)
        DyteLogger.info("DyteMediaSoupUtils: receive transport ${model.id} connected")
    }

    /**
     * MediaSoupController sends the camera's PRODUCE now only while self video is enabled.
     */
    private suspend fun produceCam() {
        // Before the send transport exists, the camera is produced later by
        // createWebRtcTransportProd if self video is on.
        val transportId = sendTransportId ?: return
        // appData(false) and the final false mark a camera producer; screen share passes true for
        // both.
        controllerContainer.mediaSoupController.onProduce(transportId, "video", RTP_PARAMETERS, appData(false), false)
    }

    /**
     * Produces the microphone on the first unmute and resumes it afterwards. The room node then
     * echoes PEER_UNMUTED for self, which SelfController turns into the self audio update.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        DyteLogger.info("DyteMediaSoupUtils: unmuteSelfAudio")
        // Audio may have been left uncreated at init, so the first unmute creates the track.
        if (localAudioTrack == null) {
            localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        }
        // The track is enabled on every path, whether the producer is resumed, produced or
        // neither.
        localAudioTrack?.setEnabled(true)
        val producerId = audioProducerId
        val transportId = sendTransportId
        // With a producer id it resumes. Without one it produces, but only once the transport is
        // up; otherwise only the local track changes.
        if (producerId != null) {
            controllerContainer.mediaSoupController.onProducerResume(producerId)
        } else if (transportId != null) {
            audioProducerId =
                controllerContainer.mediaSoupController.onProduce(transportId, "audio", RTP_PARAMETERS, appData(false), false)
        }
        // Returns true on every path, even when no PRODUCE or RESUME was sent.
        return true
    }

    override suspend fun muteSelfAudio(): Boolean {
        DyteLogger.info("DyteMediaSoupUtils: muteSelfAudio")
        localAudioTrack?.setEnabled(false)
        // Pauses rather than closes, so the next unmute resumes the same producer id.
        audioProducerId?.let { controllerContainer.mediaSoupController.onProducerPause(it) }
        return true
    }

    /**
     * Puts the camera track on self; once joined, produces it anew (SelfController has already
     * set self video on).
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        DyteLogger.info("DyteMediaSoupUtils: unmuteSelfVideo")
        // Takes a fresh track from mediaUtils, since muteSelfVideo stops the camera.
        localVideoTrack = controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
        controllerContainer.selfController.self._videoTrack = localVideoTrack
        // Before joining, only the track is set; createWebRtcTransportProd produces it once the
        // send transport connects.
        if (controllerContainer.selfController._roomJoined) {
            produceCam()
        }
        return true
    }

    /**
     * Closes the camera producer once joined, and stops the camera track.
     */
    override suspend fun muteSelfVideo(): Boolean {
        DyteLogger.info("DyteMediaSoupUtils: muteSelfVideo")
        if (controllerContainer.selfController._roomJoined) {
            // The camera producer is closed, not paused, so the next unmute produces a new one.
            controllerContainer.mediaSoupController.sendDestroyVideoMessage()
            controllerContainer.mediaSoupController.destroyCurrentVideo()
        }
        // The camera stops whether or not the room was joined.
        controllerContainer.platformUtilsProvider.mediaUtils.stopVideo()
        return true
    }

    override fun startShareScreen() {
        val selfController = controllerContainer.selfController
        // Runs on coroutineScope once the platform has the screen track.
        val ssStartedCallback: suspend (VideoStreamTrack, MediaStream) -> Unit = { ssTrack, _ ->
            selfController.self._screenShareTrack = ssTrack
            screenShareProducerId =
                controllerContainer.mediaSoupController.onProduce(sendTransportId!!, "video", RTP_PARAMETERS, appData(true), true)
            controllerContainer.participantController.onPeerScreenShareStarted(selfController.self)
            selfController.emitEvent(ScreenShareStartedNotifier)
        }
        // The self listeners hear of the start only from inside the callback, after the PRODUCE
        // returns its id.
        controllerContainer.platformUtilsProvider.mediaUtils
            .getScreenshareStream(ssStartedCallback, coroutineScope, selfController)
    }

    override suspend fun stopShareScreen() {
        val selfController = controllerContainer.selfController
        selfController.self._screenShareTrack = null
        // Nothing is closed when no producer was made, or when handleCloseProducer already cleared
        // the id.
        screenShareProducerId?.let { controllerContainer.mediaSoupController.onProducerClose(it) }
        screenShareProducerId = null
        controllerContainer.platformUtilsProvider.mediaUtils.cleanupScreenshare()
        controllerContainer.participantController.onPeerScreenSharedEnded(selfController.self)
        selfController.emitEvent(ScreenShareStoppedNotifier)
    }

    override suspend fun handleCloseProducer(producerId: String) {
        DyteLogger.info("DyteMediaSoupUtils: producer $producerId closed by the room node")
        when (producerId) {
            // A producer id matching none of the three branches is ignored.
            screenShareProducerId -> {
                // Cleared before stopShareScreen so no CLOSE_PRODUCER goes back for a producer the
                // room node already closed.
                screenShareProducerId = null
                stopShareScreen()
            }
            // Only the id is dropped, so the next unmute produces anew instead of resuming.
            audioProducerId -> audioProducerId = null
            // The camera id lives in MediaSoupController, which drops its camera producer locally
            // here.
            controllerContainer.mediaSoupController.videoProduceId -> controllerContainer.mediaSoupController.destroyCurrentVideo()
        }
    }

    /**
     * Makes the consumer's track and puts it on its participant: a camera track through
     * onPeerVideoUnmuted, a screen-share track through onPeerScreenShareStarted. Audio tracks only
     * play; the peer's audio state comes with PEER_MUTED and PEER_UNMUTED.
     */
    override fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, callback: NewConsumerCallback) {
        DyteLogger.info("DyteMediaSoupUtils: new ${webSocketConsumerModel.kind} consumer ${webSocketConsumerModel.id} of ${webSocketConsumerModel.peerId}")
        val track: MediaStreamTrack =
            if (webSocketConsumerModel.kind == "video") {
                // Tracks here are named by the consumer id.
                VideoStreamTrack(VideoTrack(webSocketConsumerModel.id, VideoSource(false)), null)
            } else {
                AudioStreamTrack(AudioTrack(webSocketConsumerModel.id, null), null)
            }
        val screenShare = webSocketConsumerModel.appData.screenShare
        // Kept even for audio or an unknown peer, so handleCloseConsumer can still stop the track.
        consumers[webSocketConsumerModel.id] = RemoteTrack(webSocketConsumerModel.peerId, track, screenShare)
        // A peer not in the joined list gets no track on it; the consumer is still acknowledged.
        val participant = controllerContainer.participants.joined.firstOrNull { it.id == webSocketConsumerModel.peerId }
        if (participant != null && track is VideoStreamTrack) {
            if (screenShare) {
                participant._screenShareTrack = track
                controllerContainer.participantController.onPeerScreenShareStarted(participant)
            } else {
                participant._videoEnabled = true
                participant._videoTrack = track
                controllerContainer.participantController.onPeerVideoUnmuted(WebSocketConsumerResumedModel(participant.id))
            }
        }
        // Acknowledged on every path, always with null.
        callback.onDone?.invoke(null)
    }

    override fun handleCloseConsumer(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        // Unknown or already removed consumer ids return here, so a repeated close does nothing.
        val consumer = consumers.remove(webSocketConsumerClosedModel.id) ?: return
        // Stopped before the participant lookup, so a peer that already left still has its track
        // stopped.
        consumer.track.stop()
        val participant = controllerContainer.participants.joined.firstOrNull { it.id == consumer.peerId } ?: return
        // Audio consumers set no participant state when made, so closing them resets none.
        if (consumer.track !is VideoStreamTrack) return
        if (consumer.screenShare) {
            participant._screenShareTrack = null
            controllerContainer.participantController.onPeerScreenSharedEnded(participant)
        } else {
            participant._videoEnabled = false
            participant._videoTrack = null
            controllerContainer.participantController.onPeerVideoMuted(WebSocketConsumerClosedModel(participant.id))
        }
    }

    /** The room node drops a leaving peer's producers itself, so leaving only clears the state here. */
    override suspend fun leaveCall() {
        DyteLogger.info("DyteMediaSoupUtils: leaveCall")
        // The transport id is cleared last; after this any produce attempt waits for a new send
        // transport.
        cleanupConsumers()
        cleanupProducers()
        cleanupTransport()
    }

    override suspend fun refreshTracks() {
        localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
    }

    override suspend fun cleanupConsumers() {
        // Every remote track is stopped before the map is emptied.
        consumers.values.forEach { it.track.stop() }
        consumers.clear()
    }

    /**
     * [reason] is unused. The ids are forgotten with no CLOSE_PRODUCER, as the room node drops a
     * leaving peer's producers itself.
     */
    override suspend fun cleanupProducers(reason: String?) {
        audioProducerId = null
        screenShareProducerId = null
        controllerContainer.mediaSoupController.destroyCurrentVideo()
    }

    override suspend fun cleanupTransport() {
        sendTransportId = null
    }

    /**
     * For true this gives {"screenShare":true}.
     */
    private fun appData(screenShare: Boolean) = """{"screenShare":$screenShare}"""

    private companion object {
        /**
         * The same values serve both transports and every producer.
         */
        const val DTLS_PARAMETERS = """{"role":"client"}"""
        const val RTP_PARAMETERS = "{}"
    }
}
