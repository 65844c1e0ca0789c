/*
 * Holds a participant's non-media permissions, such as display-name editing, hidden and recorder
 * status, spotlight and stage access. The two factories leave all field mapping to V1PresetMapper
 * or V2PresetMapper, and toMap turns the result into a flat map.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.info.mapper.V1PresetMapper
import io.evbenor.core.network.info.mapper.V2PresetMapper
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetPermissionsModel

data class MiscellaneousPermissions(
    val canEditDisplayName: Boolean,
    val isHiddenParticipant: Boolean,
    val isRecorder: Boolean,
    val recorderType: RecorderType,
    val canSpotLight: Boolean,
    val stageEnabled: Boolean,
    val stageAccess: DyteMediaPermission
) {

    companion object {
        /**
         * The V1 factory takes only the permissions model, whereas the V2 factory takes the whole
         * preset.
         */
        fun createFromV1(v1PresetPermissions: UserPresetPermissionsModel): MiscellaneousPermissions {
            return V1PresetMapper(v1PresetPermissions).miscellaneousPermissions
        }

        fun createFromV2(v2Preset: ParticipantPreset): MiscellaneousPermissions {
            return V2PresetMapper(v2Preset).miscellaneousPermissions
        }
    }

    /**
     * Enum fields are stored by constant name, and booleans are stored unchanged.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canEditDisplayName" to canEditDisplayName,
            "isHiddenParticipant" to isHiddenParticipant,
            "isRecorder" to isRecorder,
            "recorderType" to recorderType.name,
            "canSpotLight" to canSpotLight,
            "stageEnabled" to stageEnabled,
            "stageAccess" to stageAccess.name
        )
    }
}
