/*
 * Predicate that is true for any joined participant whose id equals the captured participant's id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ExistingActiveParticipantMatcher(private val participant: DyteJoinedMeetingParticipant) :
    (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == participant.id
}
