/*
 * Predicate that matches joined participants only by id against the captured one and ignores every
 * other field.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ExistingParticipantMatcher(private val participant: DyteJoinedMeetingParticipant) :
    (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == participant.id
}
