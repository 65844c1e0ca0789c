/*
 * Stateless singleton callback that tells an events listener there is no active speaker.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener

internal object NoActiveSpeakerNotifier : (DyteParticipantEventsListener) -> Unit {
    override fun invoke(it: DyteParticipantEventsListener) = it.onNoActiveSpeaker()
}
