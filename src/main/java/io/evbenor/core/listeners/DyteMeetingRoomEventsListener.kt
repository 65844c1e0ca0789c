/*
 * Meeting lifecycle callbacks that extend the connection events and default to doing nothing; init
 * and room join each report start, completion or failure with its exception, while leave reports
 * only start and completion.
 */
package io.evbenor.core.listeners

import io.evbenor.core.models.ActiveTabType

interface DyteMeetingRoomEventsListener : DyteConnectionEventListener {
  fun onMeetingInitStarted() {}

  fun onMeetingInitCompleted() {}

  fun onMeetingInitFailed(exception: Exception) {}

  fun onMeetingRoomJoinStarted() {}

  fun onMeetingRoomJoinCompleted() {}

  fun onMeetingRoomJoinFailed(exception: Exception) {}

  fun onMeetingRoomLeaveStarted() {}

  fun onMeetingRoomLeaveCompleted() {}

  fun onActiveTabUpdate(id: String, tabType: ActiveTabType) {}
}
