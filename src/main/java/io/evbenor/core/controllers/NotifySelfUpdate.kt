/*
 * Listener action that passes each DyteSelfEventsListener the controller's self object through
 * onUpdate.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteSelfEventsListener

internal class NotifySelfUpdate(private val controller: Controller) : (DyteSelfEventsListener) -> Unit {
    override fun invoke(it: DyteSelfEventsListener) {
        // Self is read at each call, so each listener gets the current value.
        it.onUpdate(controller.selfController.self)
    }
}
