/*
 * File-private predicate that is true when a participant's id exactly equals the stored active
 * peer id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

private class ActivePeerIdPredicate(
    private val activePeerId: String
) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == activePeerId
}
