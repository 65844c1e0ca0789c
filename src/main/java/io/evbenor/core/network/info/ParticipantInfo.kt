/*
 * Builds one participant record from either of two API response shapes. The V1 path takes a user
 * wrapper and a separate preset wrapper, while the V2 path reads the participant and its preset
 * from a single wrapper. Both paths hand preset conversion to PresetInfo. Neither path fills
 * scope, email, logged-in, hidden or recorder data: these are always set to null or false.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper

data class ParticipantInfo(
    val id: String,
    val name: String,
    val email: String?,
    val picture: String?,
    val loggedIn: Boolean,
    val clientSpecificId: String,
    val organizationId: String,
    val scope: String?,
    val hiddenParticipant: Boolean,
    val isRecorder: Boolean,
    val presetInfo: PresetInfo,
) {
    companion object {
        fun getParticipantInfoFromV1(
            userData: UserDataWrapperV1,
            userPresetData: UserPresetDataWrapper,
        ): ParticipantInfo {
            // The preset comes from the separate preset wrapper and is converted before the
            // participant fields are copied.
            val presetInfo = PresetInfo.getPresetInfoFromV1(userPresetData)
            // A null user name becomes "" so that name is never null. The picture is copied as it
            // is and may stay null.
            return ParticipantInfo(
                id = userData.user.id,
                name = userData.user.name ?: "",
                scope = null,
                email = null,
                picture = userData.user.picture,
                hiddenParticipant = false,
                loggedIn = false,
                clientSpecificId = userData.user.clientSpecificId,
                organizationId = userData.user.organizationId,
                isRecorder = false,
                presetInfo = presetInfo,
            )
        }

        /**
         * Unlike V1, the preset is nested in the same wrapper as the participant, under
         * data.preset.
         */
        fun getParticipantInfoFromV2(userData: UserDataWrapper): ParticipantInfo {
            val preset =
                PresetInfo.getPresetInfoFromV2(userData.data.preset)
            val participant = userData.data.participant
            return ParticipantInfo(
                id = participant.id,
                name = participant.name ?: "",
                scope = null,
                email = null,
                picture = participant.picture,
                hiddenParticipant = false,
                loggedIn = false,
                clientSpecificId = participant.clientSpecificId,
                organizationId = participant.organizationId,
                isRecorder = false,
                presetInfo = preset,
            )
        }
    }
}
