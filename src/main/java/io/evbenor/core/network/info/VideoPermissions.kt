package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * Whether a participant may publish video, from the v1 or v2 preset.
 */
data class VideoPermissions(
    val permission: DyteMediaPermission,
) {
    companion object {
        /**
         * Allowed only when produce.video is exactly true.
         */
        internal fun getVideoPermissionsFromV1(userPresetData: UserPresetDataWrapper): VideoPermissions {
            return VideoPermissions(
                if (userPresetData.data?.preset?.permissions?.produce?.video == true) {
                    DyteMediaPermission.ALLOWED
                } else {
                    DyteMediaPermission.NOT_ALLOWED
                },
            )
        }

        /**
         * valueOf throws when canProduce is not the exact name of a DyteMediaPermission constant.
         */
        internal fun getVideoPermissionsFromV2(participantPreset: ParticipantPreset): VideoPermissions {
            return VideoPermissions(
                DyteMediaPermission.valueOf(participantPreset.permissions.media.video.canProduce),
            )
        }
    }

    fun toMap(): Map<String, Any> {
        // Stores the constant's name, for example "CAN_REQUEST", rather than the enum itself.
        return hashMapOf("permission" to permission.name)
    }
}
