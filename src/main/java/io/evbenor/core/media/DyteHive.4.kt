package io.evbenor.core.media

import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.MediaStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import media.edge.ProducerToggleRequest

/**
 * Operations look up producers by the string form of a ProducerType. _producers and socketHandler
 * are lateinit, so any call before they are assigned throws UninitializedPropertyAccessException.
 */
class DyteHive : IDyteHive {
    private lateinit var socketHandler: HiveSFUSocketHandler
    private lateinit var _producers: Map<String,  HiveProducer>

    private val coroutineScope = CoroutineScope(Dispatchers.Default)


    /**
     * Only stopTracks == true stops the track; false and null both leave it running so it can be
     * reused.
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
        // The close runs in the background, so this returns before the producer is closed and
        // callers cannot wait for it.
        coroutineScope.launch {
            producer.close(null)
        }
    }

    override suspend fun stopAllProducers() {

        DyteLogger.info("DyteHive::stopAllProducers::")
        // Producers are closed one at a time, each close suspending before the next starts.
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
        // Passing false keeps the old track alive. The new producer may be created before the old
        // one's background close finishes.
        if (videoTrack != null) {
            removeProducer(ProducerType.CAM.toString(), false)
            shareCam(videoTrack)
        }

        if (screenShareTrack == null) {
            return
        }

        // Only the screen-share video producer is replaced; the screen-share audio producer is
        // left as it is.
        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
        shareScreen(screenShareTrack, null)
    }

    override suspend fun pauseCam() {
        DyteLogger.info("DyteHive::pauseCam::")
        val camProducer = producers[ProducerType.CAM.toString()]
        if (camProducer == null) {
            DyteLogger.info("DyteHive: PauseCam: could not find cam producer")
            return
        }
        // Pauses locally first, then tells the server through the socket so both sides agree.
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

        // Returning here avoids sending a duplicate toggle request for a mic that is already
        // paused.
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
        // Passing null leaves the camera track running; only the producer is closed.
        removeProducer(ProducerType.CAM.toString(), null)
    }

    override fun disableMic() {
        DyteLogger.info("DyteHive::disableMic::")
        removeProducer(ProducerType.MIC.toString(), null)
    }

    override fun disableScreenShare() {
        DyteLogger.info("DyteHive::disableScreenShare::")
        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), null)
        removeProducer(ProducerType.SCREENSHARE_AUDIO.toString(), null)
    }

    override suspend fun replaceTrack(type: String, track: MediaStreamTrack) {
        DyteLogger.info("DyteHive::replaceTrack::$track")
        val producer = _producers[type]
        // An unknown type is logged and ignored rather than thrown.
        if (producer == null) {
            DyteLogger.info("DyteHive: ReplaceTrack: Producer type = $type not found")
            return
        }

        producer.replaceTrack(track)
        DyteLogger.info("DyteHive: Track replaced with id = ${track.id} on producer $type")
    }

}
