package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import kotlin.jvm.internal.Ref

/**
 * Reads the Ref when invoked, so the participant may be set after construction; ended fires before
 * updated.
 */
internal class ScreenShareEndedNotifier(private val peerToRemove: Ref.ObjectRef<DyteJoinedMeetingParticipant>) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onScreenShareEnded(peerToRemove.element)
        it.onScreenSharesUpdated()
    }
}
