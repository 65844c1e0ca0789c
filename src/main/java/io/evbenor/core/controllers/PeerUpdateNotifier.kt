/*
 * Listener action that calls onUpdate with the one participant fixed at construction, so applying
 * it to every listener in turn notifies each of them about that same participant.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class PeerUpdateNotifier(private val peerToUpdate: DyteJoinedMeetingParticipant) : (DyteParticipantUpdateListener) -> Unit {
    override fun invoke(it: DyteParticipantUpdateListener) {
        it.onUpdate(peerToUpdate)
    }
}
