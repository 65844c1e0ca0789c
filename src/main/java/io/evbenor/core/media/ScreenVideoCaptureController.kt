package io.evbenor.core.media

import android.content.Intent
import io.evbenor.webrtc.VideoCaptureController
import io.webrtc.VideoSource

/**
 * The capturer of a screen-share track: the screen, under the capture grant
 * [screenCapturePermission] (the result Intent of ScreenCaptureActivity), feeding [source]. The
 * engine used here has no screen projection, so no frames come from it.
 */
internal class ScreenVideoCaptureController(
    private val source: VideoSource,
    private val screenCapturePermission: Intent,
) : VideoCaptureController
