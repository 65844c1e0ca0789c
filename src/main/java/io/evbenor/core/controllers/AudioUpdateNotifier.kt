/*
 * Callback that tells a participant update listener whether the captured participant's audio is
 * enabled.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteParticipantUpdateListener

internal class AudioUpdateNotifier(private val participant: DyteMeetingParticipant) :
    (DyteParticipantUpdateListener) -> Unit {
    /**
     * audioEnabled is read when the callback runs, not at construction, so it reflects any change
     * made in between.
     */
    override fun invoke(it: DyteParticipantUpdateListener) = it.onAudioUpdate(participant.audioEnabled)
}
