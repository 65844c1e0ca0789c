package io.evbenor.core.models

import io.evbenor.core.controllers.ParticipantController

/**
 * The meeting's participants as the app sees them. Each read goes to the participant controller,
 * so the lists are current, not cached.
 */
class DyteRoomParticipants internal constructor(
    private val participantController: ParticipantController
) {
    val joined: List<DyteJoinedMeetingParticipant>
        get() = participantController.joinedParticipants.toSafeList()
}
