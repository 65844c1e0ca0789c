/*
 * Stateless singleton that calls the argument-free onScreenShareEnded on an update listener, so
 * one shared instance is enough.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantUpdateListener

internal object ScreenShareEndedUpdatesNotifier : (DyteParticipantUpdateListener) -> Unit {
    override fun invoke(it: DyteParticipantUpdateListener) {
        it.onScreenShareEnded()
    }
}
