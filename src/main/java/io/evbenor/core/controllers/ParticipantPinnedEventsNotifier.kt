/*
 * Listener callback that reports one captured participant as pinned; the participant is fixed at
 * construction, so each pin event needs its own instance.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ParticipantPinnedEventsNotifier(
    private val participant: DyteJoinedMeetingParticipant
) : (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onParticipantPinned(participant)
    }
}
