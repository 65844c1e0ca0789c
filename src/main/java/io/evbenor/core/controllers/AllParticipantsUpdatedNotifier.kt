/*
 * Hands one participant-events listener the controller's _allParticipants value on each
 * invocation, with no filtering or deduplication, unlike the active-participants notifier.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener

internal class AllParticipantsUpdatedNotifier(private val controller: ParticipantController) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onAllParticipantsUpdated(controller._allParticipants)
    }
}
