package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * Callback reporting the participant that left, captured at construction, to each events listener.
 */
internal class ParticipantLeaveNotifier(private val peerToRemove: DyteJoinedMeetingParticipant) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) =
        it.onParticipantLeave(peerToRemove)
}
