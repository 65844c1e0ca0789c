/*
 * Predicate accepting a joined participant only when its id equals peerId, the same exact string
 * comparison the other id filters use.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class HasPeerIdFilter(
    private val peerId: String
) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant) = it.id == peerId
}
