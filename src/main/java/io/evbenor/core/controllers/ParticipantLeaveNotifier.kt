package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import kotlin.jvm.internal.Ref

/**
 * Reads the Ref when invoked, so each listener receives whatever participant it holds at that
 * moment.
 */
internal class ParticipantLeaveNotifier(private val peerToRemove: Ref.ObjectRef<DyteJoinedMeetingParticipant>) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) =
        it.onParticipantLeave(peerToRemove.element)
}
