/*
 * Callback that reports the captured participant's screen share as started, then signals that the
 * screen shares changed.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ScreenShareStartedNotifier(private val participant: DyteJoinedMeetingParticipant) :
    (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) {
        // Started fires before updated, which is the same order ScreenShareEndedNotifier uses for
        // an ended share.
        it.onScreenShareStarted(participant)
        it.onScreenSharesUpdated()
    }
}
