package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

/**
 * A function applied to each self listener, so it can be passed as one event.
 */
internal object CamShareNotifier: Function1<DyteSelfEventsListener, Unit>{
    override fun invoke(listener: DyteSelfEventsListener) {
        // Passes true, the opposite of SelfVideoMuteNotifier, reporting local video as on.
        listener.onVideoUpdate(true)
    }
}
