/*
 * Callback object reporting local audio as off by passing false to a self-events listener.
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object SelfAudioMuteNotifier: Function1<DyteSelfEventsListener, Unit> {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onAudioUpdate(false)
    }
}
