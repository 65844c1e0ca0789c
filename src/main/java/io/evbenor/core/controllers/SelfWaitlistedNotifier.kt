/*
 * A stateless function object that tells a self-events listener its wait-list status is WAITING.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.models.WaitListStatus

internal object SelfWaitlistedNotifier : (DyteSelfEventsListener) -> Unit {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onWaitListStatusUpdate(WaitListStatus.WAITING)
    }
}
