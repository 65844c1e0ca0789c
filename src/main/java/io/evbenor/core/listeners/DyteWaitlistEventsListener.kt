package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteWaitlistedParticipant

/**
 * Each waitlist outcome (accepted, rejected, closed) has its own callback, so an implementation
 * tracking the waitlist must handle all three to drop a participant.
 */
interface DyteWaitlistEventsListener : ExternalEventListener {
  /** Called when a new participant joins the waitlist */
  fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) {}

  /** Called when a participant from waitlist is accepted to join the meeting */
  fun onWaitListParticipantAccepted(participant: DyteWaitlistedParticipant) {}

  /** Called when a participant from waitlist is rejected */
  fun onWaitListParticipantRejected(participant: DyteWaitlistedParticipant) {}

  /** Called when a participant from waitlist is closed */
  fun onWaitListParticipantClosed(participant: DyteWaitlistedParticipant) {}
}
