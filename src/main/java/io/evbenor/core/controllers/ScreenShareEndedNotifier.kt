package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * Reports the captured participant's screen share as ended; ended fires before updated.
 */
internal class ScreenShareEndedNotifier(private val peerToRemove: DyteJoinedMeetingParticipant) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onScreenShareEnded(peerToRemove)
        it.onScreenSharesUpdated()
    }
}
