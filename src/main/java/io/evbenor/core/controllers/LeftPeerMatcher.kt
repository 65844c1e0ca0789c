/*
 * Predicate that is true for a joined participant whose id equals the id carried in a peer-left
 * socket payload.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel

internal class LeftPeerMatcher(private val leftModel: WebSocketPeerLeftModel) :
    (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == leftModel.id
}
