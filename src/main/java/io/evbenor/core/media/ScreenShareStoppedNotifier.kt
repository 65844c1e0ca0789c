package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

/**
 * Internal function to notify a listener that screen share stopped.
 */
internal object ScreenShareStoppedNotifier : (DyteSelfEventsListener) -> Unit {
    /**
     * Holds no state, so one shared object serves every listener call.
     */
    override fun invoke(it: DyteSelfEventsListener) {
        // Implements the function type, so it can be passed where a per-listener lambda is
        // expected.
        it.onScreenShareStopped()
    }
}
