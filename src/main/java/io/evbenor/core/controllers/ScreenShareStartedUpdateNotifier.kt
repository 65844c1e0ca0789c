/*
 * Stateless singleton callback that calls onScreenShareStarted on a participant update listener.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantUpdateListener

internal object ScreenShareStartedUpdateNotifier : (DyteParticipantUpdateListener) -> Unit {
    override fun invoke(it: DyteParticipantUpdateListener) = it.onScreenShareStarted()
}
