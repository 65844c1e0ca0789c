/*
 * Predicate that is true for the participant whose id exactly equals the stored peer id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class PeerToUpdateMatcher(private val peerId: String) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == peerId
}
