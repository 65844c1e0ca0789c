package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class DyteHive : IDyteHive {
    private lateinit var _controllerContainer: IControllerContainer

    private lateinit var coroutineScope: CoroutineScope

    internal lateinit var _producers: Map<String, HiveProducer>

    internal lateinit var callStatsClient: CallStats

    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null

    override suspend fun shareMic(audioTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive: shareMic")
        // With no track, nothing is created or changed.
        if (audioTrack == null) return
        // A producer that is still open is reused by swapping in the new track and resuming it, so
        // no second mic producer is created; a closed one is removed first, then rebuilt below.
        if (getProducers().containsKey(ProducerType.MIC.toString())) {
            DyteLogger.info("DyteHive: Mic producer already exists")
            val micProducer = getProducers()[ProducerType.MIC.toString()]!!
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
                _controllerContainer.platformUtilsProvider.mediaUtils.audioStream!!,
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

    /**
     * Either track is null until it has been created.
     */
    override fun getSelfTrack(): Pair<AudioStreamTrack?, VideoStreamTrack?> = Pair(localAudioTrack, localVideoTrack)

    override suspend fun muteSelfAudio(): Boolean {
        DyteLogger.info("DyteHive::muteSelfAudio::")
        try {
            // Before joining there is no producer to pause, so only the self state and events
            // below change.
            if (!_controllerContainer.selfController._roomJoined) {
                DyteLogger.info("DyteHive: Room not joined, not pausing mic producer")
            } else {
                pauseMic()
                callStatsClient.sendAudioToggleEvent(false)
            }
            // Any exception from the steps above skips these updates and makes the method return
            // false.
            _controllerContainer.selfController.self._audioEnabled = false
            _controllerContainer.selfController.emitEvent { it.onAudioUpdate(false) }
            _controllerContainer.participantController.onAudioUpdate(
                _controllerContainer.selfController.self as DyteMeetingParticipant,
            )
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on muting self audio", err)
            return false
        }
        return true
    }

    override suspend fun unmuteSelfAudio(): Boolean {
        DyteLogger.info("DyteHive: unmuteSelfAudio")
        try {
            if (localAudioTrack == null) {
                // Created once and reused by later unmutes.
                localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            }
            // The track is enabled even when publishing is not allowed, so the local audio state
            // still follows the unmute.
            localAudioTrack!!.setEnabled(true)
            if (!canPublishAudio()) {
                DyteLogger.info("DyteHive: Not allowed to publish, skipping mic producer create/resume")
            } else {
                // shareMic is launched without waiting for it, so this method returns true and
                // emits the audio update before the producer exists, and errors from shareMic are
                // not caught here.
                if (!_producers.containsKey(ProducerType.MIC.toString())) {
                    coroutineScope.launch {
                        shareMic(localAudioTrack)
                    }
                } else {
                    resumeMic()
                }
                callStatsClient.sendAudioToggleEvent(true)
            }
            _controllerContainer.selfController.self._audioEnabled = true
            _controllerContainer.selfController.emitEvent { it.onAudioUpdate(true) }
            _controllerContainer.participantController.onAudioUpdate(
                _controllerContainer.selfController.self as DyteMeetingParticipant,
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
                // Before joining there is no cam producer to pause, so the local track is disabled
                // directly.
                localVideoTrack?.setEnabled(false)
            } else {
                pauseCam()
                callStatsClient.sendVideoToggleEvent(false)
            }
            _controllerContainer.selfController.self._videoEnabled = false
            _controllerContainer.selfController.emitEvent { it.onVideoUpdate(false) }
            _controllerContainer.participantController.onVideoUpdate(
                _controllerContainer.selfController.self as DyteMeetingParticipant,
            )
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on muting self video", err)
            return false
        }
        return true
    }

}
