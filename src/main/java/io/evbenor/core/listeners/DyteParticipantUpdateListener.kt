package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteMeetingParticipant

/**
 * Updates about the one participant this listener was added to, so no callback but onUpdate names
 * the participant. All callbacks default to no-ops.
 */
interface DyteParticipantUpdateListener : ExternalEventListener {
  /**
   * [isEnabled] is the participant's new audio state; onVideoUpdate passes video the same way.
   */
  fun onAudioUpdate(isEnabled: Boolean) {}

  fun onVideoUpdate(isEnabled: Boolean) {}

  fun onPinned() {}

  fun onUnpinned() {}

  fun onScreenShareStarted() {}

  fun onScreenShareEnded() {}

  /**
   * Called when the participant's data changes.
   */
  fun onUpdate(participant: DyteMeetingParticipant) {}
}
