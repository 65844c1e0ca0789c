package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * Represents the permissions that a host has in a meeting.
 */
data class HostPermissions(
  val canKickParticipant: Boolean,
  val canMuteAudio: Boolean,
  val canMuteVideo: Boolean,
  val canPinParticipant: Boolean,
  val canTriggerRecording: Boolean,
  val canAcceptRequests: Boolean,
) {
  internal companion object {

    internal fun getHostPermissionsFromV1(userPresetData: UserPresetDataWrapper): HostPermissions {
      // A missing preset permissions block is an error rather than an all-false result, so callers
      // can tell a bad response from a user with no rights.
      val permission = userPresetData.data?.preset?.permissions ?:  throw IllegalArgumentException("not sufficient data to build host permissions from v1 api")

      // Each v1 flag may be absent on its own and then counts as not granted.
      val canMuteAudio = permission.canDisableParticipantAudio ?: false
      val canMuteVideo = permission.canDisableParticipantVideo ?: false
      val canKickParticipant = permission.kickParticipant ?: false
      val canPinParticipant = permission.pinParticipant ?: false
      // The v1 canRecord flag feeds canTriggerRecording.
      val canRecord = permission.canRecord ?: false
      // acceptWaitingRequests is the v1 source of canAcceptRequests.
      val canAcceptRequests = permission.acceptWaitingRequests ?: false

      return HostPermissions(
        canKickParticipant = canKickParticipant,
        canMuteAudio = canMuteAudio,
        canMuteVideo = canMuteVideo,
        canPinParticipant = canPinParticipant,
        canTriggerRecording = canRecord,
        canAcceptRequests = canAcceptRequests,
      )
    }

    /**
     * v2 fields are read without null fallbacks, so every permission must be present in the
     * preset.
     */
    internal fun getHostPermissionsFromV2(participantPreset: ParticipantPreset): HostPermissions {
      val canMuteAudio = participantPreset.permissions.disableParticipantAudio
      val canMuteVideo = participantPreset.permissions.disableParticipantVideo
      val canKickParticipant = participantPreset.permissions.kickParticipant

      val canPinParticipant = participantPreset.permissions.pinParticipant
      val canRecord = participantPreset.permissions.canRecord
      // In v2, canAcceptRequests comes from canAcceptProductionRequests, not from a waiting-room
      // flag.
      val canAcceptRequests = participantPreset.permissions.canAcceptProductionRequests

      return HostPermissions(
        canKickParticipant = canKickParticipant,
        canMuteAudio = canMuteAudio,
        canMuteVideo = canMuteVideo,
        canPinParticipant = canPinParticipant,
        canTriggerRecording = canRecord,
        canAcceptRequests = canAcceptRequests,
      )
    }
  }

  /**
   * Converts the current object to a map where keys are of type [String] and values are of type [Any].
   *
   * @return A map containing the object's properties as key value pairs, where the keys represent the property
   * names and the values represent the property values.
   */
  fun toMap(): Map<String, Any> {
    // Map keys match the property names, so canTriggerRecording keeps its name here even though
    // both sources call it canRecord.
    return hashMapOf(
      "canMuteAudio" to canMuteAudio,
      "canMuteVideo" to canMuteVideo,
      "canKickParticipant" to canKickParticipant,
      "canPinParticipant" to canPinParticipant,
      "canTriggerRecording" to canTriggerRecording,
      "canAcceptRequests" to canAcceptRequests,
    )
  }
}
