/*
 * Function value that tells a self-events listener its wait-list status is now WAITING.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.models.WaitListStatus

val WaitListWaitingNotifier: (DyteSelfEventsListener) -> Unit =
    {
        it.onWaitListStatusUpdate(WaitListStatus.WAITING)
    }
