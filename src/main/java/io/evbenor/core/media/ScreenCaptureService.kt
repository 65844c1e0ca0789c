package io.evbenor.core.media

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service that runs while the screen is shared: ScreenCaptureActivity starts it once capture
 * is granted, and DyteUserMedia.cleanupDisplay stops it.
 */
class ScreenCaptureService : Service() {
    /**
     * Started, never bound: returning null refuses every bindService call.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The callback is a static field, so it outlives any single service instance.
     */
    companion object {
        /**
         * Set by getDisplayMedia; ScreenCaptureActivity hands it the screen-capture grant (the
         * permission result Intent).
         */
        internal var screenShareCallback: ((Intent) -> Unit)? = null
    }
}
