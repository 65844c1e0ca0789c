/*
 * Listener callback that passes the captured participant to onParticipantUnpinned; each unpin
 * event needs its own instance, like the pinned notifier.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ParticipantUnpinnedEventsNotifier(
    private val pinned: DyteJoinedMeetingParticipant
) : (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onParticipantUnpinned(pinned)
    }
}
