/*
 * Stateless singleton callback that calls onUnpinned on a participant update listener.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantUpdateListener

internal object UnpinnedNotifier : (DyteParticipantUpdateListener) -> Unit {
    override fun invoke(it: DyteParticipantUpdateListener) = it.onUnpinned()
}
