/*
 * Manages the local camera, microphone and screen-share media for a call on top of WebRtc.
 * getVideoStream and getAudioStream each cache one stream and reuse it while its first track is
 * Live; otherwise they request a new stream through DyteUserMedia and block the caller until it
 * arrives. createAudioTrack, createVideoTrack and the videoTrack getter keep the first track of
 * those streams. Screen share is asynchronous: getDisplayMedia hands the stream to a callback,
 * which runs the caller's started callback in the given scope, and _isSSInit guards against
 * overlapping requests. Stop and resume only toggle the kept tracks, while dispose releases every
 * stream and clears the references.
 */
package io.evbenor.core.media

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import io.evbenor.webrtc.audioTracks
import io.evbenor.webrtc.readyState
import io.evbenor.webrtc.videoTracks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Both flags are only passed on to WebRtc.initialize in init.
 */
class DyteCommonMediaUtils (forceSoftwareEncoder: Boolean, forceSoftwareDecoder: Boolean): IDyteCommonMediaUtils {
  private var videoMediaStream: MediaStream? = null
  private var audioMediaStream: MediaStream? = null
  var screenshareStream: MediaStream? = null
  /**
   * Starts true and is flipped by each switchCamera call that goes ahead; the actual camera is
   * never checked.
   */
  var cameraFacingUser: Boolean

  /**
   * Defaults to "android"; only the value "iOS" changes which video constraints getVideoStream
   * requests.
   */
  private var platform: String
  private var audioTrack: AudioStreamTrack? = null
  private var _videoTrack: VideoStreamTrack? = null

  private var screenshareTrack: VideoStreamTrack? = null

  // prevent screenshare initialization if previous invocation is in progress
  var _isSSInit: Boolean

  init {
    platform = "android";
    _isSSInit = false
    try {
      // A failure here is printed and swallowed, so construction still succeeds.
      WebRtc.initialize(forceSoftwareEncoder = forceSoftwareEncoder, forceSoftwareDecoder = forceSoftwareDecoder)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    cameraFacingUser = true
  }

  override fun setPlatform(platform: String) {
    this.platform = platform;
  }

  override fun getVideoStream(): MediaStream? {
    var mediaStreamExists: Boolean
    if (videoMediaStream != null) {
      // Only the first video track decides reuse, so the cached stream is expected to hold at
      // least one video track.
      val state = videoMediaStream?.videoTracks?.first()?.readyState;
      // Any state other than Live, including a null state, leads to a new getUserMedia request.
      mediaStreamExists = when (state) {
        is MediaStreamTrackState.Live -> {
          DyteLogger.info(message = "DyteCommonMediaUtils::getVideoStream::getUserMedia::stream_exists")
          true;
        }
        else -> {
          false;
        }
      }
    } else {
      mediaStreamExists = false
    }

    if (!mediaStreamExists) {
      var hasCam: Boolean
      DyteLogger.info(message = "DyteCommonMediaUtils::getVideoStream::getUserMedia")

      // only request a video stream when a camera is available
      runBlocking {
        // runBlocking holds the calling thread until camExists returns.
        hasCam = camExists()
      }

      if(!hasCam) {
        // With no camera, the old cached value comes back unchanged, which may be null or a stream
        // that is no longer Live.
        return videoMediaStream;
      }

      runBlocking {
        try {
          // If the request throws, the error is logged and videoMediaStream keeps its previous
          // value.
          videoMediaStream = if(platform == "iOS") DyteUserMedia.getUserMedia(streamConstraints = iosVideoStreamCallback(dyteCommonMediaUtils = this@DyteCommonMediaUtils)) else DyteUserMedia.getUserMedia(streamConstraints = videoStreamCallback(dyteCommonMediaUtils = this@DyteCommonMediaUtils));
          DyteLogger.info(message = "DyteCommonMediaUtils::getVideoStream::getUserMedia::success")
        } catch (e: Exception) {
          DyteLogger.error(message = "DyteCommonMediaUtils::getVideoStream::getUserMedia::error", cause = e)
        }
      }
    }

    return videoMediaStream;
  }

  override fun getAudioStream(): MediaStream? {
    var mediaStreamExists: Boolean

    if (audioMediaStream != null) {
      // The same reuse rule as video applies: the stream is kept only while its first audio track
      // is Live.
      val state = audioMediaStream?.audioTracks?.first()?.readyState;
      mediaStreamExists = when (state) {
        is MediaStreamTrackState.Live -> {
          DyteLogger.info(message = "DyteCommonMediaUtils::getAudioStream::stream_exists")
          true;
        }
        else -> {
          false;
        }
      }
    } else {
      mediaStreamExists = false
    }

    if (!mediaStreamExists) {
      DyteLogger.info(message = "DyteCommonMediaUtils::getAudioStream::getUserMedia")
      runBlocking {
        try {
          // A failed request is logged, and the previous audioMediaStream is returned.
          audioMediaStream = DyteUserMedia.getUserMedia(streamConstraints = audioStreamCallback);
          DyteLogger.info(message = "DyteCommonMediaUtils::getAudioStream::getUserMedia::success");
        } catch (e: Exception) {
          DyteLogger.error(message = "DyteCommonMediaUtils::getAudioStream::getUserMedia::error", cause = e)
        }
      }
    }

    return audioMediaStream
  }

  override fun getScreenshareStream(ssStartedCallback: suspend (videoTrack: VideoStreamTrack, videoStream: MediaStream) -> Unit, coroutineScope: CoroutineScope, selfController: EventEmitter<DyteSelfEventsListener>) {
    // Guard flag: set before requesting display media and cleared once the started callback
    // finishes or fails, the user refuses the capture or getDisplayMedia throws, so a second
    // request while one is pending is ignored.
    if (!_isSSInit) {
      _isSSInit = true;
      // Refusing the capture clears the guard, so a later request can start again.
      ScreenCaptureActivity.onRefused = { _isSSInit = false }
      DyteLogger.info(message = "DyteCommonMediaUtils::getScreenshareStream::getUserMedia")

      val gotScreenShareStreamCallback: (MediaStream) -> Unit = {
        localScreenShareStream: MediaStream ->
            DyteLogger.info(message = "DyteCommonMediaUtils::getScreenshareStream::getUserMedia::gotScreenShareStream")

            screenshareStream = localScreenShareStream;
            coroutineScope.launch {
              try {
                // The started callback gets the first video track and the stream itself; the guard
                // is cleared only after the callback returns.
                ssStartedCallback(screenshareStream!!.videoTracks.first(), screenshareStream!!)
                _isSSInit = false
              } catch (e: Exception) {
                DyteLogger.error(message = "DyteCommonMediaUtils::failed to invoke screenshare started callback", cause = e);
                _isSSInit = false;
                // Listeners learn of the failure through onScreenShareStartFailed after the guard
                // is reset.
                selfController.emitEvent { it.onScreenShareStartFailed() }
              }
            }
        }

      try {
        DyteUserMedia.getDisplayMedia(gotScreenShareStreamCallback, selfController)
        DyteLogger.info(message = "DyteCommonMediaUtils::getScreenshareStream::getUserMedia::success")
        /**
         * Screen share was requested; the stream is handled asynchronously in the callback.
         * */
      } catch (e: Exception) {
        DyteLogger.error(message = "DyteCommonMediaUtils::getScreenshareStream::getUserMedia::error", cause = e)
        _isSSInit = false
      }
    } else {
      DyteLogger.info(message = "DyteCommonMediaUtils::getScreenshareStream::screenshare already initialized")
    }
  }

  override fun createAudioTrack(): AudioStreamTrack? {
    DyteLogger.info("DyteCommonMediaUtils::createAudioTrack");
    // Each call overwrites audioTrack; if the stream is still Live, this is the same track as
    // before.
    audioTrack = getAudioStream()?.audioTracks?.first()
    return audioTrack
  }

  override fun createVideoTrack(): VideoStreamTrack? {
    DyteLogger.info("DyteCommonMediaUtils::createVideoTrack");
    // The result is null when getVideoStream returns null, for example when no camera exists.
    _videoTrack = getVideoStream()?.videoTracks?.first();
    return _videoTrack;
  }

  /**
   * Reading this property can block, because it calls getVideoStream when the track is missing or
   * has Ended.
   */
  override val videoTrack: VideoStreamTrack? get() {
    // create video track if doesn't exist or has ended
    if(_videoTrack === null || _videoTrack!!.readyState is MediaStreamTrackState.Ended) {
      createVideoTrack();
    }

    return this._videoTrack;
  }

  override fun stopVideo() {
    // Only disables the track; the track and its stream stay alive, so resumeVideo can re-enable
    // the same track.
    _videoTrack?.enabled = false
    DyteLogger.info(message = "DyteCommonMediaUtils | video stopped")
  }

  override fun stopAudio() {
    audioTrack?.enabled = false
    DyteLogger.info(message = "DyteCommonMediaUtils | audio stopped")
  }

  override fun cleanupScreenshare() {
    screenshareStream = null
    // Drops this class's reference only; _isSSInit is left as it is.
    DyteUserMedia.cleanupDisplay();
  }

  // instead of getting newer media devices, we'll just reuse the existing stream
  override fun resumeVideo() {
    _videoTrack?.enabled = true
    DyteLogger.info(message = "DyteCommonMediaUtils | video resumed")
  }

  override fun switchCamera(deviceId: String?) {
    runBlocking {
      // A track that is missing or disabled is left alone, and cameraFacingUser stays unchanged.
      if(_videoTrack !== null && _videoTrack!!.enabled) {
        DyteLogger.info(message = "DyteCommonMediaUtils | switchCamera | switching camera")
        _videoTrack?.switchCamera(deviceId)
        // Flips on every switch, whatever deviceId was requested.
        cameraFacingUser = !cameraFacingUser
      } else {
        DyteLogger.info(message = "DyteCommonMediaUtils | switchCamera | video track is not enabled, not switching camera")
      }
    }
  }

  override fun dispose() {
    try {
      // The tracks are disabled before their streams are released.
      stopVideo()
      stopAudio()

      videoMediaStream?.release()
      audioMediaStream?.release()
      screenshareStream?.release()
    } catch (e: Exception) {
      // A release error is logged, and the references below are still cleared.
      DyteLogger.error(message = "DyteCommonMediaUtils | dispose mediaStream release failed", cause = e)
    }

    // Clearing the guard here lets a fresh screen share start after disposal, even if a request
    // was pending.
    _isSSInit = false
    videoMediaStream = null
    audioMediaStream = null
    screenshareStream = null
    DyteLogger.info(message = "DyteCommonMediaUtils | audio/video streams disposed")
  }

  override fun onCameraClosed() {
    // Dropping the reference makes the next videoTrack read create a fresh track.
    _videoTrack = null
  }
}
