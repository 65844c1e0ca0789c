/*
 * Predicate that is true only when a joined participant's id exactly equals the active peer id
 * fixed at construction.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ActivePeerIdMatcher(
    private val activePeerId: String
) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == activePeerId
}
