/*
 * Declares the media operations for the local participant: creating, stopping, resuming and
 * disposing audio and video tracks, reading their streams, switching camera, and starting or
 * cleaning up screen share. Screen share takes a suspending callback together with a coroutine
 * scope and the self events emitter.
 */
package io.evbenor.core.media

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope

interface IDyteCommonMediaUtils {
    val videoTrack: VideoStreamTrack?
    fun getAudioStream(): MediaStream?
    fun getVideoStream(): MediaStream?

    fun createAudioTrack(): AudioStreamTrack?
    fun stopAudio()
    fun createVideoTrack(): VideoStreamTrack?
    fun stopVideo()
    fun resumeVideo()
    fun dispose()
    fun onCameraClosed()
    fun setPlatform(platform: String)
    fun getScreenshareStream(
        ssStartedCallback: suspend (VideoStreamTrack, MediaStream) -> Unit,
        coroutineScope: CoroutineScope,
        selfController: EventEmitter<DyteSelfEventsListener>
    )

    fun cleanupScreenshare()
    fun switchCamera(deviceId: String? = null)
}
