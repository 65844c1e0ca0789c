package io.evbenor.core.listeners

import io.evbenor.core.controllers.DyteLivestreamData
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.SelfPermissions

/**
 * Unlike the other listeners this one does not extend ExternalEventListener; all methods default
 * to no-ops.
 */
interface DyteDataUpdateListener {
  /**
   * Provides meeting Meta Update Data
   *
   * @param roomName name of the room
   * @param meetingTitle title of the meeting
   * @param meetingStartedTimestamp timestamp when meeting started
   * @param roomType type of room
   * @param designToken design token data for customisation
   */
  fun onMetaUpdate(
    roomName: String,
    meetingTitle: String,
    meetingStartedTimestamp: String,
    roomType: String,
    designToken: DyteDesignToken
  ) {
  }

  /**
   * Called when the local user's permissions are updated
   * @param permission SelfPermission instance
   */
  fun onSelfPermissionsUpdate(permission: SelfPermissions) {}

  /**
   * Provides list of currently active screen shares
   *
   * @param screenShares list of MeetingParticipant who are screen sharing
   */
  fun onScreenShareUpdate(screenShares: List<DyteJoinedMeetingParticipant>) {}

  /**
   * Receives the whole plugin list on each change, not a single added or removed plugin.
   */
  fun onPluginsUpdates(plugins: List<DytePlugin>) {}

  /**
   * Gets called with update when livestream related updates come
   */
  fun onLivestreamUpdate(liveStream: DyteLivestreamData) {}
}
