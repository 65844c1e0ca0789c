/*
 * Predicate comparing joined participants by id against a reference participant, so separate
 * instances with equal ids count as the same.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class IsSameParticipantFilter(private val participant: DyteJoinedMeetingParticipant) :
    (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant) = it.id == participant.id
}
