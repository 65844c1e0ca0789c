package io.evbenor.core.network.info.mapper

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.info.MiscellaneousPermissions
import io.evbenor.core.network.info.RecorderType
import io.evbenor.core.network.models.UserPresetPermissionsModel

/**
 * Builds the permission groups that have no v1 factory of their own from the v1 preset
 * permissions. Missing flags count as not granted; enum fields travel as names, and valueOf throws
 * on a name that matches no constant.
 */
internal class V1PresetMapper(private val permissions: UserPresetPermissionsModel) {
    /**
     * This is a getter, so each read rebuilds the object and repeats the valueOf checks.
     */
    val miscellaneousPermissions: MiscellaneousPermissions
        get() {
            // A missing type means NONE. valueOf is case-sensitive, so "recorder" throws
            // IllegalArgumentException.
            val recorderType = permissions.recorderType?.let { RecorderType.valueOf(it) } ?: RecorderType.NONE
            return MiscellaneousPermissions(
                canEditDisplayName = permissions.canEditDisplayName ?: false,
                isHiddenParticipant = permissions.hiddenParticipant ?: false,
                isRecorder = recorderType != RecorderType.NONE,
                recorderType = recorderType,
                canSpotLight = permissions.canSpotlight ?: false,
                stageEnabled = permissions.stageEnabled ?: false,
                stageAccess = permissions.stageAccess?.let { DyteMediaPermission.valueOf(it) }
                    ?: DyteMediaPermission.NOT_ALLOWED,
            )
        }
}
