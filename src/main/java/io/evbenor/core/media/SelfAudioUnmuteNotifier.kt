/*
 * Tells a listener that self audio is on by calling onAudioUpdate(true).
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object SelfAudioUnmuteNotifier : (DyteSelfEventsListener) -> Unit {
    override fun invoke(it: DyteSelfEventsListener) {
        it.onAudioUpdate(true)
    }
}
