// Stand-in for the maker's WebRTC library: what a stream asks of its audio and video.
package io.evbenor.webrtc

/**
 * Builds the [constraints] passed to getUserMedia: [audio] and [video] each ask for that kind of
 * track; a kind not asked for is null.
 */
class MediaStreamConstraintsBuilder {
    var constraints = MediaStreamConstraints(null, null)
        private set

    fun audio(build: AudioTrackConstraints.() -> Unit = {}) {
        constraints = MediaStreamConstraints(AudioTrackConstraints().apply(build), constraints.video)
    }

    fun video(build: VideoTrackConstraints.() -> Unit = {}) {
        constraints = MediaStreamConstraints(constraints.audio, VideoTrackConstraints().apply(build))
    }
}

class MediaStreamConstraints(val audio: AudioTrackConstraints?, val video: VideoTrackConstraints?)

/** Audio settings by name, those that must hold in [mandatory] and those that may in [optional]. */
class AudioTrackConstraints {
    val mandatory = mutableMapOf<String, String>()
    val optional = mutableMapOf<String, String>()
}

fun AudioTrackConstraints.toMandatoryMap(): Map<String, String> = mandatory.toMap()

fun AudioTrackConstraints.toOptionalMap(): Map<String, String> = optional.toMap()

/** Which camera to use: a [deviceId], or else the one facing [facingMode]. */
class VideoTrackConstraints {
    var deviceId: String? = null
    var facingMode: FacingMode = FacingMode.User
}

enum class FacingMode { User, Environment }
