package io.evbenor.core.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteSelfEventsListener

/**
 * Asks the user for screen capture. On a grant it starts ScreenCaptureService and hands the
 * permission result Intent to ScreenCaptureService.screenShareCallback; on a refusal it ends the
 * pending request and tells the self listeners that screen share could not start. It finishes either way.
 */
class ScreenCaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The system dialog asks the user; the answer comes back to onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null Intent counts as a refusal even with RESULT_OK.
        if (resultCode == RESULT_OK && data != null) {
            // Started before the callback gets the grant, so the service is running when capture
            // begins.
            startService(Intent(this, ScreenCaptureService::class.java))
            ScreenCaptureService.screenShareCallback?.invoke(data)
        } else {
            // The pending request ends first, so listeners told of the failure can ask again.
            onRefused?.invoke()
            selfController?.emitEvent { onScreenShareStartFailed("screen capture not granted") }
        }
        // Finishes on both paths; the activity exists only to ask.
        finish()
    }

    companion object {
        /**
         * The only request this activity makes, so onActivityResult does not check requestCode.
         */
        private const val SCREEN_CAPTURE_REQUEST = 1

        /**
         * Set by getDisplayMedia before the activity starts; its listeners hear of a refusal.
         */
        internal var selfController: EventEmitter<DyteSelfEventsListener>? = null

        /** Set by the screen-share request; a refusal lets a later request ask again. */
        internal var onRefused: (() -> Unit)? = null
    }
}
