package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

/**
 * Holds no state, so one object serves every listener; counterpart of SelfVideoUnmuteNotifier.
 */
internal object SelfVideoMuteNotifier: Function1<DyteSelfEventsListener, Unit> {
    override fun invoke(listener: DyteSelfEventsListener) {
        // Passes false, the opposite of CamShareNotifier, reporting local video as off.
        listener.onVideoUpdate(false)
    }
}
