/*
 * Predicate matching the participant whose id equals the pinned id; the constructor takes a
 * non-null String, so a missing pinned id must be handled before construction.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class HasPinnedIdFilter(
    private val nonNullPinnedId: String
) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant) = it.id == nonNullPinnedId
}
