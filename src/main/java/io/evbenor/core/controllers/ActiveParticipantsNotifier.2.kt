package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * Listeners get active participants with duplicate ids removed, keeping the first entry for each
 * id.
 */
private class ActiveParticipantsNotifier(private val controller: ParticipantController) : (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onActiveParticipantsChanged(controller.activeParticipants.distinctBy(DyteJoinedMeetingParticipant::id))
    }
}
