/*
 * Callback that passes the participant captured at construction to an events listener as the new
 * active speaker.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ActiveSpeakerChangedNotifier(private val active: DyteJoinedMeetingParticipant) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) = it.onActiveSpeakerChanged(active)
}
