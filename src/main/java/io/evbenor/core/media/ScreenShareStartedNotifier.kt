/*
 * Callback object that tells a self-events listener that screen sharing started.
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object ScreenShareStartedNotifier: Function1<DyteSelfEventsListener, Unit> {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onScreenShareStarted()
    }
}
