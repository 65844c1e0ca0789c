package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.runBlocking

class DyteHive : IDyteHive {
  internal val _producers: MutableMap<String, HiveProducer> = mutableMapOf()
  internal val _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()
  private val consumersToParticipants: HashMap<String, DyteJoinedMeetingParticipant> = HashMap()
  private lateinit var _controllerContainer: IControllerContainer
  private var localAudioTrack: AudioStreamTrack? = null
  private var localVideoTrack: VideoStreamTrack? = null

  override suspend fun cleanupConsumers(peerId: String?) {
    DyteLogger.info("DyteHive::cleanupConsumers::$peerId")
    val consumers: ArrayList<String> = arrayListOf()
    _consumers.values.forEach { consumer ->
      if (peerId != null) {
        if (consumer.peerId == peerId) {
          consumers.add(consumer.id)
        }
      } else consumers.add(consumer.id)
    }
    closeConsumers(consumers, true)
  }

  override suspend fun cleanupConsumers() {
    DyteLogger.info("DyteHive::cleanupConsumers::")
    // Iterates a snapshot of the values, so any change to _consumers while a consumer closes
    // cannot break this loop.
    ArrayList(_consumers.values).forEach { consumer ->
      if (!consumer.closed) {
        consumer.close("disconnection cleanup")
      }
    }
    // All three maps are cleared together so no entry is left pointing at a consumer that has just
    // been closed.
    _consumers.clear()
    consumersToParticipants.clear()
    producerIdToConsumerIdMap.clear()
    DyteLogger.info("DyteHive::cleanupConsumers")
  }

  override suspend fun cleanupProducers(reason: String?) {
    DyteLogger.info("DyteHive::cleanupProducers::")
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
    localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack();
    localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack();
  }

  override suspend fun shareCam(videoTrack: MediaStreamTrack?) {
    DyteLogger.info("DyteHive::shareCam::");
    if (videoTrack == null) return;
    // An open camera producer is reused by swapping its track. A closed one is removed first, so a
    // fresh producer can take the CAM key.
    if (producers.containsKey(ProducerType.CAM.toString())) {
      val camProducer = producers.getValue(ProducerType.CAM.toString());
      if (!camProducer.closed) {
        camProducer.replaceTrack(videoTrack);
        resumeCam();
        return;
      } else {
        removeProducer(camProducer.id, null)
      }
    }

    val simulcastEnbaled = false;

    val simulcastEncodings = arrayListOf<CommonRtpEncodingParameters>();

    val nonSimulcastEncodings = CommonRtpEncodingParameters()
    nonSimulcastEncodings.active = true;
    // A single active encoding at full resolution, since simulcast is not used.
    nonSimulcastEncodings.scaleResolutionDownBy = 1.0;

    val options = HiveCodecOptions("VP8", null);

    val appData = mapOf("screenShare" to false);
    // getVideoStream() must not be null here, or the !! throws.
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

    // The disconnect callback is not a suspend function, so runBlocking is needed to call the
    // suspending removeProducer.
    val shareCamOnDisconnect: () -> Unit = {
      runBlocking {
        removeProducer(ProducerType.CAM.toString(), null)
      }
    }

    createProducer(ProducerType.CAM, producerOptions, shareCamOnDisconnect);
    _controllerContainer.selfController.getSelf()._videoEnabled = true;
    _controllerContainer.selfController.getSelf()._videoTrack = localVideoTrack;
    _controllerContainer.selfController.emitEvent { it.onVideoUpdate(true) };
  }

  override suspend fun shareScreen(videoTrack: MediaStreamTrack?, audioTrack: MediaStreamTrack?) {
    DyteLogger.info("DyteHive: shareScreen");
    // Without a video track nothing is shared, not even the audio.
    if (videoTrack == null) return;
    val videoAppData = mapOf("screenShare" to true);
    val videoOptions = HiveCodecOptions("VP8", null);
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

    // Screen audio is optional. A null audio track leaves a video-only screen share.
    if (audioTrack == null) return;

    val audioEncoding = CommonRtpEncodingParameters();
    // This gives screen audio four times the default bitrate weight of 1.0.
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
}
