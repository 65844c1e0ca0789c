package io.evbenor.core.listeners

import io.evbenor.core.controllers.DyteRecordingState

/**
 * Start and stop success each have their own callback, while start, stop, pause and resume
 * failures report the exception separately.
 */
interface DyteRecordingEventsListener : ExternalEventListener {
  /** Called whenever a recording of the current meeting starts */
  fun onMeetingRecordingStarted() {}

  /** Called whenever a recording of the current meeting ends */
  fun onMeetingRecordingEnded() {}

  /** Called on meeting recording start error */
  fun onMeetingRecordingStartError(e: Exception) {}

  /** Called on meeting recording end error */
  fun onMeetingRecordingStopError(e: Exception) {}

  /** Called on recording pause error */
  fun onMeetingRecordingPauseError(e: Exception) {}

  /** Called on meeting resume error */
  fun onMeetingRecordingResumeError(e: Exception) {}

  /** Called whenever recording state for a meeting is updated */
  fun onMeetingRecordingStateUpdated(state: DyteRecordingState) {}
}
