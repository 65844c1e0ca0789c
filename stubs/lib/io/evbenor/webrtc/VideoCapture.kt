// Stand-in for the maker's WebRTC library: video capturers and the permission errors of capture.
// No real media: no camera is opened and no frames are captured.
package io.evbenor.webrtc

import io.webrtc.VideoSource

/** What captures the frames of a [VideoStreamTrack]: a camera or a screen. */
interface VideoCaptureController

/**
 * Captures the camera picked by [constraints] into [source]. It keeps which camera is picked; no
 * frames come from it here.
 */
class CameraVideoCaptureController(constraints: VideoTrackConstraints, source: VideoSource) :
    VideoCaptureController {
    private var deviceId: String? = constraints.deviceId
    private var facingMode: FacingMode = constraints.facingMode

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
