/*
 * Callback that reports the controller's active participants to an events listener, reading the
 * list afresh on each call.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ActiveParticipantsNotifier(private val controller: ParticipantController) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) = it.onActiveParticipantsChanged(
        controller.activeParticipants.distinctBy(DyteJoinedMeetingParticipant::id)
    )
}
