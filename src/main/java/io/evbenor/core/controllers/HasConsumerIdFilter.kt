/*
 * Predicate that accepts a joined participant only when the participant's own id equals the
 * supplied consumerId string exactly.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class HasConsumerIdFilter(
    private val consumerId: String
) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant) = it.id == consumerId
}
