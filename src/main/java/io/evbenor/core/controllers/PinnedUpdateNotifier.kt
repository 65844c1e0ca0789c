/*
 * Stateless singleton callback that calls onPinned on a participant update listener.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantUpdateListener

internal object PinnedUpdateNotifier : (DyteParticipantUpdateListener) -> Unit {
    override fun invoke(it: DyteParticipantUpdateListener) = it.onPinned()
}
