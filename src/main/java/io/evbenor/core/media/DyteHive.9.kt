package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import media.edge.PeerLeaveRequest

class DyteHive(
    private val socketHandler: HiveSFUSocketHandler,
    private var _controllerContainer: IControllerContainer,
    private val callStatsClient: CallStats,
    private val coroutineScope: CoroutineScope
) : IDyteHive {
    private val _producers: MutableMap<String, HiveProducer> = mutableMapOf()
    private var localVideoTrack: VideoStreamTrack? = null

    /**
     * Create the local video stream and broadcast it to the room
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        DyteLogger.info("DyteHive: unmuteSelfVideo")
        try {
            // The track is created once and reused on later unmutes, even when publishing is not
            // allowed, so self state can still show the local video.
            if (localVideoTrack == null) {
                localVideoTrack = _controllerContainer.platformUtilsProvider.getMediaUtils().createVideoTrack()
            }

            // Check if it is allowed to publish
            if (!canPublishVideo()) {
                DyteLogger.info("DyteHive: Not allowed to publish, skipping cam producer create/resume")
            } else {
                // Producers are keyed by ProducerType.toString(). shareCam is launched without
                // waiting, so a true return does not mean the cam producer already exists.
                if (!_producers.containsKey(ProducerType.CAM.toString())) {
                    coroutineScope.launch {
                        shareCam(localVideoTrack)
                    }
                } else {
                    resumeCam()
                }
                // The toggle event is only sent when publishing is allowed.
                callStatsClient.sendVideoToggleEvent(true)
            }
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on unmuting self video", e)
            return false
        }

        // This runs even when publishing was refused. False is returned only if an exception was
        // thrown.
        try {
            _controllerContainer.selfController.self._videoEnabled = true
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.emitEvent(Events.unmuteSelfVideo)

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
        if (getProducers().containsKey(ProducerType.SCREENSHARE_VIDEO.toString())) {
            DyteLogger.info("DyteHive: Screenshare producer already exists")
            val producer =
                getProducers()[ProducerType.SCREENSHARE_VIDEO.toString()]

            // An open producer makes this call a no-op. A closed one is dropped from the map
            // first, so a new producer can take its key.
            if (!producer!!.closed) {
                DyteLogger.info("DyteHive: Screenshare producer already exists and is not closed")
                return
            } else {
                removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
            }
        }

        // This is called by the platform once the capture stream starts. The track is stored on
        // self before the producer is created, and the producer uses VP8 with the screenShare flag
        // in its app data.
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
                    // stopShareScreen suspends, so the plain disconnect callback has to launch it.
                    stopShareScreen()
                }
            }
            DyteLogger.info("DyteHive: creating screen producer")
            createProducer(ProducerType.SCREENSHARE_VIDEO, producerOptions, onDisconnect)
            DyteLogger.info("DyteHive: Successfully created screen producer")
        }
        val selfController = _controllerContainer.selfController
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
        // The closed producer stays in the map. startShareScreen removes closed entries before
        // sharing again.
        producer?.close(null)
        _controllerContainer.platformUtilsProvider.getMediaUtils().cleanupScreenshare()
        _controllerContainer.participantController.onPeerScreenSharedEnded(
            _controllerContainer.selfController.self
        )
        _controllerContainer.selfController.emitEvent(Events.stopShareScreen)
    }

    override suspend fun leaveCall() {
        DyteLogger.info("DyteHive::leaveCall::")
        // Local media is muted and transports are cleaned up even when the room was never joined.
        // Only the leave request depends on joining.
        muteSelfAudio()
        muteSelfVideo()

        cleanupTransport()
        callStatsClient.stopPingStats()
        callStatsClient.sendDisconnectEvent()
        if (!_controllerContainer.selfController._roomJoined) {
            DyteLogger.info("DyteHive::leaveCall::Room not joined, not sending PeerLeaveRequest")
            return
        }

        val req = PeerLeaveRequest(false)
        try {
            val response = socketHandler.leaveRoom(req)
            val closed =
                response?.closed
            // A null response is treated the same as closed being false and is only logged.
            // Failures here never propagate to the caller.
            if (closed != true) {
                DyteLogger.warn("DyteHive: Weird state on peer closed, should not happen")
            }
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on sending leave room request: $e")
        }
    }

    override fun switchCamera(deviceId: String?) {
        // Switching is skipped when there is no local track or it is disabled.
        if (localVideoTrack == null || (localVideoTrack as MediaStreamTrack).enabled != true) {
            return
        }
        return _controllerContainer.platformUtilsProvider.getMediaUtils()
            .switchCamera(deviceId)
    }


    override suspend fun produceMedia() {
        TODO("Not yet implemented")
    }

    private fun canPublishAudio(): Boolean {
        if (!_controllerContainer.selfController._roomJoined) {
            return false
        }
        // An on-stage webinar participant may publish regardless of the permission flag. Not being
        // joined always blocks publishing.
        if (_controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR
            && _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE
        ) {
            return true
        }

        return _controllerContainer.selfController.selfParticipant.permissions.media.canPublishAudio
    }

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
