package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.DyteRoomParticipants

/**
 * All callbacks default to no-ops, so adding a new method here does not break existing
 * implementations.
 */
interface DyteParticipantEventsListener : ExternalEventListener {
  /**
   * Called when a participant joins.
   *
   * @param participant MeetingParticipant that joined
   */
  fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) {}

  /**
   * Called when a participant leaves
   *
   * @param participant MeetingParticipant that left
   */
  fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) {}

  /** Called when a screen share is started or stopped */
  fun onScreenSharesUpdated() {}

  /**
   * Called when a participant started screen sharing
   *
   * @param participant MeetingParticipant who started screen shareing
   */
  fun onScreenShareStarted(participant: DyteJoinedMeetingParticipant) {}

  /**
   * Called when a participant stops screen sharing
   *
   * @param participant MeetingParticipant who stopped screen shareing
   */
  fun onScreenShareEnded(participant: DyteJoinedMeetingParticipant) {}

  /**
   * Called when a participant audio is updated
   *
   * @param audioEnabled updated audio status for a participant
   * @param participant MeetingParticipant
   */
  fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) {}

  /**
   * Called when a participant video is updated
   *
   * @param videoEnabled updated video status for a participant
   * @param participant MeetingParticipant
   */
  fun onVideoUpdate(videoEnabled: Boolean, participant: DyteMeetingParticipant) {}

  /**
   * Called when the active speaker is changed.
   *
   * @param participant MeetingParticipant which became active speaker
   */
  fun onActiveSpeakerChanged(participant: DyteJoinedMeetingParticipant) {}

  /** Called when no participant is speaking */
  fun onNoActiveSpeaker() {}

  /** Called when a participant is pinned */
  fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) {}

  /**
   * Called when a participant is unpinned
   *
   * @param participant MeetingParticipant who was unpinned
   */
  fun onParticipantUnpinned(participant: DyteJoinedMeetingParticipant) {}

  /**
   * Called when participant list changes
   *
   * @param participants DyteRoomParticipants that represents updated participant list
   */
  fun onUpdate(participants: DyteRoomParticipants) {}

  /**
   * Called when Spotlight or Active Participants (any multiparty related general updates
   * like participant join, leave (leave only in group call) , screen share start and end)
   * updates happen Also called on initial join
   *
   * @param active list of participants which currently liable to be shown on screen
   */
  fun onActiveParticipantsChanged(active: List<DyteJoinedMeetingParticipant>) {}

  /** Called when all participants in the meeting gets updated */
  fun onAllParticipantsUpdated(allParticipants: List<DyteParticipant>) {}
}
