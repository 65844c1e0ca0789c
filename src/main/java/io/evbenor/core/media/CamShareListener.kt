package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object CamShareListener: Function1<DyteSelfEventsListener, Unit>{
    override fun invoke(listener: DyteSelfEventsListener) {
        // Passes true, the opposite of SelfVideoMuteListener, reporting local video as on.
        listener.onVideoUpdate(true)
    }
}
