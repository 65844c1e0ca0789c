package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ParticipantScreenShareEndedNotifier(
    private val participant: DyteJoinedMeetingParticipant
) : (DyteParticipantEventsListener) -> Unit {
    /**
     * Fires the screen-share-ended callbacks, in the same order as ScreenShareEndedEventsNotifier.
     */
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onScreenShareEnded(participant)
        it.onScreenSharesUpdated()
    }
}
