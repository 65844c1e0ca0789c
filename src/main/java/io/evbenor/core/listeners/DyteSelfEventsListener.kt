package io.evbenor.core.listeners

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.info.SelfPermissions

/**
 * Self callbacks default to no-ops; several names overlap with participant callbacks but take no
 * participant argument.
 */
interface DyteSelfEventsListener : ExternalEventListener {
  /** Join without camera permission */
  fun onMeetingRoomJoinedWithoutCameraPermission() {}

  /** Join without mic permission */
  fun onMeetingRoomJoinedWithoutMicPermission() {}

  /**
   * Called when self audio is updated
   * @param audioEnabled boolean value for audio
   */
  fun onAudioUpdate(audioEnabled: Boolean) {}

  /**
   * Called when self video is updated
   * @param videoEnabled boolean value for video
   */
  fun onVideoUpdate(videoEnabled: Boolean) {}

  /**
   * Called whenever available audio devices are updated
   * e.g.: wired headphones are connected and a bluetooth headphone is present
   */
  fun onAudioDevicesUpdated() {}

  /**
   * Passes the newly selected camera device.
   */
  fun onVideoDeviceChanged(videoDevice: DyteVideoDevice) {}

  /** Called when we come close or far from ear */
  fun onProximityChanged(isNear: Boolean) {}

  /**
   *  Called when local user's waitlist status updates
   * Only relevant for webinars
   */
  fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {}

  /**
   * Called when self data is updated
   * @param participant self user instance whose data was updated
   */
  fun onUpdate(participant: DyteSelfParticipant) {}

  /**
   * Called when self is removed from meeting
   */
  fun onRemovedFromMeeting() {}

  /**
   * Called whenever stage status is updated
   *
   * @param stageStatus status of stage
   */
  @Deprecated("Please use DyteStageEventListener.onStageStatusUpdated()")
  fun onStageStatusUpdated(stageStatus: StageStatus) {}

  /**
   * Payload keys depend on the message type.
   */
  fun onRoomMessage(type: String, payload: Map<String, Any?>) {}

  fun onScreenShareStarted() {}

  /**
   * The default reason "unknown" applies only when a caller omits the argument; overriding
   * implementations inherit it.
   */
  fun onScreenShareStartFailed(reason: String = "unknown") {}

  fun onScreenShareStopped() {}

  /**
   * Delivers the same SelfPermissions type as DyteDataUpdateListener.onSelfPermissionsUpdate.
   */
  fun onPermissionsUpdated(permission: SelfPermissions) {}
}
