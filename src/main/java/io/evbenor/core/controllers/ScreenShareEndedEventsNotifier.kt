/*
 * Tells a participant-events listener that a given participant's screen share ended, then that the
 * set of screen shares changed.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ScreenShareEndedEventsNotifier(
    private val participant: DyteJoinedMeetingParticipant
) : (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onScreenShareEnded(participant)
        // Sent after the per-participant callback, so listeners see the specific end before the
        // general update.
        it.onScreenSharesUpdated()
    }
}
