/*
 * Tells a listener that self video is on by calling onVideoUpdate(true).
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

internal object SelfVideoUnmuteNotifier : (DyteSelfEventsListener) -> Unit {
    override fun invoke(it: DyteSelfEventsListener) {
        it.onVideoUpdate(true)
    }
}
