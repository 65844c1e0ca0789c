// Stand-in for the maker's WebRTC library: video capturers and the permission errors of capture.
// No real media: no camera is opened; frames come only from captureFrame.
package io.evbenor.webrtc

import io.webrtc.VideoFrame
import io.webrtc.VideoSource

/** What captures the frames of a [VideoStreamTrack]: a camera or a screen. */
interface VideoCaptureController

/**
 * Captures the camera picked by [constraints] into [source]. It keeps which camera is picked; no
 * frames come from a device here: [captureFrame] plays the camera.
 */
class CameraVideoCaptureController(constraints: VideoTrackConstraints, private val source: VideoSource) :
    VideoCaptureController {
    /** The picked camera's id (null: the one facing [facingMode]). */
    var deviceId: String? = constraints.deviceId
        private set
    private var facingMode: FacingMode = constraints.facingMode

    /** Hands [frame] to the source as if the camera had captured it. */
    fun captureFrame(frame: VideoFrame) {
        source.onFrameCaptured(frame)
    }

    /** Picks [deviceId], or the camera facing the other way when it is null. */
    fun switchCamera(deviceId: String?) {
        this.deviceId = deviceId
        if (deviceId == null) {
            facingMode = if (facingMode == FacingMode.User) FacingMode.Environment else FacingMode.User
        }
    }
}

/** Thrown when a camera track is asked for without the camera permission. */
class CameraPermissionException : Exception("Camera permission not granted")

/** Thrown when an audio track is asked for without the record-audio permission. */
class RecordAudioPermissionException : Exception("Record audio permission not granted")
