package io.evbenor.core.network.info.mapper

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.info.MiscellaneousPermissions
import io.evbenor.core.network.info.RecorderType
import io.evbenor.core.network.models.ParticipantPreset

/**
 * Builds the permission groups that have no v2 factory of their own from a v2 participant preset.
 * Enum fields travel as names; valueOf throws on a name that matches no constant.
 */
internal class V2PresetMapper(private val preset: ParticipantPreset) {
    /**
     * This is a getter, so each read rebuilds the object and repeats the valueOf checks.
     */
    val miscellaneousPermissions: MiscellaneousPermissions
        get() {
            val permissions = preset.permissions
            // The field is required in v2, so there is no NONE fallback: an absent key fails
            // decoding, and an unknown name throws here.
            val recorderType = RecorderType.valueOf(permissions.recorderType)
            return MiscellaneousPermissions(
                canEditDisplayName = permissions.canEditDisplayName,
                isHiddenParticipant = permissions.hiddenParticipant,
                isRecorder = recorderType != RecorderType.NONE,
                recorderType = recorderType,
                canSpotLight = permissions.canSpotlight,
                stageEnabled = permissions.stageEnabled,
                stageAccess = DyteMediaPermission.valueOf(permissions.stageAccess),
            )
        }
}
