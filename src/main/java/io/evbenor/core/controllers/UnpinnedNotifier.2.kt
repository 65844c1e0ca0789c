package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantUpdateListener

/**
 * Stateless, so one shared instance is reused for every update listener.
 */
internal object UnpinnedNotifier : (DyteParticipantUpdateListener) -> Unit {
    override fun invoke(it: DyteParticipantUpdateListener) {
        it.onUnpinned()
    }
}
