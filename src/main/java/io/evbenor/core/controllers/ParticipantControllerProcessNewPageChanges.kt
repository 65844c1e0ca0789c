/*
 * Extension on ParticipantController that applies a page change by activating each added peer and
 * deactivating each removed peer through the room node controller.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal suspend fun ParticipantController.processNewPageChanges(
    participantsToAdd: List<DyteJoinedMeetingParticipant>,
    participantsToRemove: List<DyteJoinedMeetingParticipant>
) {
    // The cast throws ClassCastException if roomNodeController is not a HiveController, and every
    // activation runs before any deactivation.
    participantsToAdd.forEach { (roomNodeController as HiveController).activatePeer(it.id) }
    participantsToRemove.forEach { (roomNodeController as HiveController).deactivatePeer(it.id) }
}
