/*
 * Holds whether a participant may send private chat text and files. The value is built from a V1
 * or V2 preset payload and exposed as a string-keyed map through toMap.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class PrivateChatPermissions(
    val canSendText: Boolean,
    val canSendFiles: Boolean
) {

    companion object {

        internal fun getChatPermissionsFromV1(userPresetData: UserPresetDataWrapper): PrivateChatPermissions {

            // If the permissions block exists but has no chat section, both flags are false; only
            // missing data, preset or permissions reach the exception.
            userPresetData.data?.preset?.permissions?.let {

                return PrivateChatPermissions(
                    canSendText = it.chat?.chatPrivateProps?.text ?: false,
                    canSendFiles = it.chat?.chatPrivateProps?.files ?: false
                )
            }

            throw IllegalArgumentException(
                "not sufficent data to build chat permissions from v1 api"
            )
        }

        internal fun getChatPermissionsFromV2(participantPreset: ParticipantPreset): PrivateChatPermissions {
            return PrivateChatPermissions(
                canSendText = participantPreset.permissions.chat.private.text,
                canSendFiles = participantPreset.permissions.chat.private.files
            )
        }
    }

    /**
     * Keys match the property names.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canSendText" to canSendText,
            "canSendFiles" to canSendFiles
        )
    }
}
