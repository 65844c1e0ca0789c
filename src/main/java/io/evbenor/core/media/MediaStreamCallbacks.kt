package io.evbenor.core.media

import android.content.pm.PackageManager
import io.evbenor.webrtc.ApplicationContextHolder
import io.evbenor.webrtc.FacingMode
import io.evbenor.webrtc.MediaStreamConstraintsBuilder

/*
 * The constraints DyteCommonMediaUtils hands to DyteUserMedia.getUserMedia, and its camera check.
 */

/**
 * Whether the device has any camera, as the application context's package manager reports it.
 */
internal fun camExists(): Boolean =
    ApplicationContextHolder.context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

/**
 * Asks for a camera track facing the way [dyteCommonMediaUtils] is set to (front camera when
 * `cameraFacingUser`).
 */
internal fun videoStreamCallback(dyteCommonMediaUtils: DyteCommonMediaUtils): MediaStreamConstraintsBuilder.() -> Unit = {
    video {
        // Read each time the constraints are built, so a changed cameraFacingUser applies to the
        // next getUserMedia.
        facingMode = if (dyteCommonMediaUtils.cameraFacingUser) FacingMode.User else FacingMode.Environment
    }
}

/**
 * The camera request on iOS; the same request as [videoStreamCallback].
 */
internal fun iosVideoStreamCallback(dyteCommonMediaUtils: DyteCommonMediaUtils): MediaStreamConstraintsBuilder.() -> Unit =
    videoStreamCallback(dyteCommonMediaUtils)

/**
 * Asks for a microphone track with no constraints.
 */
internal val audioStreamCallback: MediaStreamConstraintsBuilder.() -> Unit = {
    audio()
}
