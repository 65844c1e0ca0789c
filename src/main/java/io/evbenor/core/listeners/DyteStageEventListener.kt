package io.evbenor.core.listeners

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * Stage callbacks default to no-ops: requests to join the stage, who presents, and the local
 * user's own stage status.
 */
interface DyteStageEventListener : ExternalEventListener {
  /** A participant asked to join the stage. */
  fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) {}

  /** A participant took back its request. */
  fun onPresentRequestWithdrawn(participant: DyteJoinedMeetingParticipant) {}

  fun onPresentRequestRejected(participant: DyteJoinedMeetingParticipant) {}

  fun onPresentRequestAccepted(participant: DyteJoinedMeetingParticipant) {}

  fun onPresentRequestClosed(participant: DyteJoinedMeetingParticipant) {}

  /** The local user's request was accepted: it may now join the stage. */
  fun onPresentRequestReceived() {}

  /**
   * Passes the whole list of stage requests rather than one participant.
   */
  fun onStageRequestsUpdated(accessRequests: List<DyteJoinedMeetingParticipant>) {}

  fun onNewStageAccessRequest(participant: DyteJoinedMeetingParticipant) {}

  fun onStageAccessRequestAccepted() {}

  fun onParticipantStartedPresenting(participant: DyteJoinedMeetingParticipant) {}

  fun onParticipantStoppedPresenting(participant: DyteJoinedMeetingParticipant) {}

  /**
   * [stageStatus] is the local user's new stage status.
   */
  fun onStageStatusUpdated(stageStatus: StageStatus) {}

  /**
   * No participant is passed: this and onRemovedFromStage concern the local user's own stage
   * status.
   */
  fun onAddedToStage() {}

  fun onRemovedFromStage() {}
}
