/*
 * Callback that reports the participant captured at construction to an events listener as pinned.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ParticipantPinnedNotifier(private val pinnedParticipant: DyteJoinedMeetingParticipant) : (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) = it.onParticipantPinned(pinnedParticipant)
}
