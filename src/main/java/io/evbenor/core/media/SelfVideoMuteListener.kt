package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object SelfVideoMuteListener: Function1<DyteSelfEventsListener, Unit> {
    override fun invoke(listener: DyteSelfEventsListener) {
        // Passes false, the opposite of CamShareListener, reporting local video as off.
        listener.onVideoUpdate(false)
    }
}
