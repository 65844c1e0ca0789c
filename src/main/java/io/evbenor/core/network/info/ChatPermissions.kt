package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class ChatPermissions(
    val canSend: Boolean,
    val canSendText: Boolean,
    val canSendFiles: Boolean,
) {
  internal companion object {

    internal fun getChatPermissionsFromV1(userPresetData: UserPresetDataWrapper): ChatPermissions {
      // Fails fast when the v1 response has no preset permissions at all; past this point any
      // missing chat flag is read as false.
      val permission = userPresetData.data?.preset?.permissions ?:  throw IllegalArgumentException("not sufficent data to build chat permissions from v1 api")

      // Each flag falls back to false on its own, so a partial chat block only grants what it
      // spells out.
      val canSend = permission.chat?.chatPublicProps?.canSend ?: false
      val canSendText = permission.chat?.chatPublicProps?.text ?: false
      val canSendFiles = permission.chat?.chatPublicProps?.files ?: false

      return ChatPermissions(
        canSend = canSend,
        canSendText = canSendText,
        canSendFiles = canSendFiles,
      )
    }

    internal fun getChatPermissionsFromV2(participantPreset: ParticipantPreset): ChatPermissions {
      return ChatPermissions(
        canSend = participantPreset.permissions.chat.public.canSend,
        canSendText = participantPreset.permissions.chat.public.text,
        canSendFiles = participantPreset.permissions.chat.public.files,
      )
    }
  }

  /**
   * Transforms the current object into a map with string keys.
   *
   * The resulting map contains two entries:
   * - "canSendText" with the value of [canSendText]
   * - "canSendFiles" with the value of [canSendFiles]
   *
   * @return A [Map] where the keys are property names as strings and the values are the corresponding property values.
   */
  fun toMap(): Map<String, Any> {
    // canSend is not part of the map; only the text and file flags are exported.
    return hashMapOf("canSendText" to canSendText, "canSendFiles" to canSendFiles)
  }
}
