/*
 * Stateless singleton function that maps each joined participant to its id string.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal object JoinedPeerIdSelector : (DyteJoinedMeetingParticipant) -> String {
    override fun invoke(it: DyteJoinedMeetingParticipant): String = it.id
}
