/*
 * Describes what a participant may publish (video, audio, screenshare), built from either of two
 * preset formats and exportable as a map. The V1 builder reads optional boolean flags, and the V2
 * builder converts preset strings by enum name. Both builders delegate the video part to
 * VideoPermissions.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class MediaPermissions(
    val video: VideoPermissions,
    val audioPermission: DyteMediaPermission,
    val screenshare: DyteMediaPermission
) {
    /**
     * Body properties are left out of equals, hashCode, toString and copy parameters. They are
     * recomputed from the constructor values on each construction.
     */
    val canPublishVideo: Boolean = when (video.permission) {
        DyteMediaPermission.ALLOWED -> true
        else -> false
    }

    val canPublishAudio: Boolean = when (audioPermission) {
        DyteMediaPermission.ALLOWED -> true
        else -> false
    }

    companion object {
        internal fun getMediaPermissionsFromV1(userPresetData: UserPresetDataWrapper): MediaPermissions {
            // Null data, preset or permissions all fall to the exception below.
            if (userPresetData.data?.preset?.permissions != null) {
                val userPresetPermissionsModel = userPresetData.data.preset.permissions
                // A null produce or audio value counts as NOT_ALLOWED, the same as false.
                val audioPermission = if (userPresetPermissionsModel.produce?.audio == true) {
                    DyteMediaPermission.ALLOWED
                } else {
                    DyteMediaPermission.NOT_ALLOWED
                }

                val screensharePermission = if (userPresetPermissionsModel.produce?.screenshare?.allow == true) {
                    DyteMediaPermission.ALLOWED
                } else {
                    DyteMediaPermission.NOT_ALLOWED
                }

                return MediaPermissions(
                    VideoPermissions.getVideoPermissionsFromV1(userPresetData),
                    audioPermission,
                    screensharePermission
                )
            } else {
                throw IllegalArgumentException("not sufficient data to build media permissions from v1 api")
            }
        }

        internal fun getMediaPermissionsFromV2(participantPreset: ParticipantPreset): MediaPermissions {
            // valueOf throws IllegalArgumentException unless each canProduce string exactly
            // matches a constant name, e.g. "ALLOWED".
            return MediaPermissions(
                VideoPermissions.getVideoPermissionsFromV2(participantPreset),
                DyteMediaPermission.valueOf(participantPreset.permissions.media.audio.canProduce),
                DyteMediaPermission.valueOf(participantPreset.permissions.media.screenshare.canProduce)
            )
        }
    }

    /**
     * canPublishVideo and canPublishAudio are not included.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "audio" to audioPermission.name,
            "video" to video.toMap(),
            "screenshare" to screenshare.name
        )
    }
}
