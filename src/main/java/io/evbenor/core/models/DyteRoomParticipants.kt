package io.evbenor.core.models

import io.evbenor.core.controllers.GridInfo
import io.evbenor.core.controllers.ParticipantController
import kotlinx.coroutines.launch

/**
 * The meeting's participants as the app sees them. Each read goes to the participant controller,
 * so the lists are current, not cached. The local participant is `localUser`, not in these lists
 * (except [screenshares] while it shares its screen).
 */
class DyteRoomParticipants internal constructor(
    private val participantController: ParticipantController
) {
    val joined: List<DyteJoinedMeetingParticipant>
        get() = participantController.joinedParticipants.toSafeList()

    /**
     * The participants on the grid page shown.
     */
    val active: List<DyteJoinedMeetingParticipant>
        get() = participantController.activeParticipants

    /**
     * Null when nobody is pinned; read from the controller on every access.
     */
    val pinned: DyteJoinedMeetingParticipant?
        get() = participantController.pinnedParticipant

    val screenshares: List<DyteJoinedMeetingParticipant>
        get() = participantController.screenshareParticipants

    val activeSpeaker: DyteJoinedMeetingParticipant?
        get() = participantController.activeSpeaker

    val gridPagesInfo: GridInfo
        get() = participantController.gridPagesInfo

    /**
     * Returns at once; [active] changes, and the participant listeners hear of it, once the page
     * is shown. An unknown page is ignored.
     */
    fun setPage(pageNumber: Int) {
        // The call runs in the controller's scope, so an exception from setPage surfaces there,
        // not to this caller.
        participantController.scope.launch { participantController.setPage(pageNumber) }
    }

    /**
     * Sends [payload] to the room; the peers get it through
     * `DyteSelfEventsListener.onRoomMessage(type, payload)`. Only plain values travel. Returns at
     * once.
     */
    fun broadcastMessage(type: String, payload: Map<String, Any?>) {
        // A failed send stays in the controller's scope; the caller gets no result or error.
        participantController.scope.launch { participantController.broadcastMessage(type, payload) }
    }
}
