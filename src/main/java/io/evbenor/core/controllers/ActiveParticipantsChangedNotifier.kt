/*
 * Reports the controller's current active participants to one participant-events listener each
 * time it is invoked.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener

internal class ActiveParticipantsChangedNotifier(
    private val controller: ParticipantController
) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        // distinctBy keeps the first entry for each id, so a participant listed twice reaches the
        // listener only once.
        it.onActiveParticipantsChanged(controller.activeParticipants.distinctBy { participant -> participant.id })
    }
}
