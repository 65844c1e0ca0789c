package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class VideoMutedEventsNotifier(
    private val participant: DyteJoinedMeetingParticipant
) : (DyteParticipantEventsListener) -> Unit {
    /**
     * Despite the class name, this fires the screen-share-ended callbacks, in the same order as
     * ScreenShareEndedEventsNotifier.
     */
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onScreenShareEnded(participant)
        it.onScreenSharesUpdated()
    }
}
