/*
 * Predicate that is true for a participant whose id exactly equals the peer id given at
 * construction.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class PeerIdMatcher(private val peerId: String) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == peerId
}
