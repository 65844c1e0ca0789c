/*
 * Sends an update listener the captured participant's videoEnabled flag, read at invocation, so
 * the current value is reported rather than the value at construction.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteParticipantUpdateListener

internal class VideoUpdateNotifier(private val participant: DyteMeetingParticipant) :
    (DyteParticipantUpdateListener) -> Unit {
    override fun invoke(it: DyteParticipantUpdateListener) {
        it.onVideoUpdate(participant.videoEnabled)
    }
}
