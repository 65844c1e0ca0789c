/*
 * Predicate that is true for a joined participant whose id equals the given peer id string.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class PeerIdFilter(private val peerId: String) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == peerId
}
