/*
 * Predicate that is true for a joined participant whose id equals the peerId carried in a
 * peer-mute socket payload.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel

internal class MutedPeerMatcher(private val muteModel: WebSocketPeerMuteModel) :
    (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == muteModel.peerId
}
