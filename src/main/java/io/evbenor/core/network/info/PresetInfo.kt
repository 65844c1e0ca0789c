/*
 * Builds a PresetInfo for a participant's preset from one of two payload shapes: a V1
 * UserPresetDataWrapper or a V2 ParticipantPreset. Each factory asks SelfPermissions and
 * DyteDesignToken for the matching version's data. Each also maps the preset's waiting room type
 * name onto the WaitingRoomType enum.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.ParticipantPresetConfig
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType

data class PresetInfo(
    val config: ParticipantPresetConfig,
    val name: String,
    val waitingRoomType: WaitingRoomType,
    val gridInfo: GridInfo,
    val permissions: SelfPermissions,
    val ui: DyteDesignToken
) {
    companion object {

        /**
         * Throws IllegalArgumentException when the wrapper has no data or no preset; nested theme
         * and permission fields may be missing and fall back to defaults.
         */
        internal fun getPresetInfoFromV1(userPresetData: UserPresetDataWrapper): PresetInfo {

            userPresetData.data?.preset?.let {

                val selfPermissions = SelfPermissions.getParticipantPermissionsFromV1(
                    userPresetData
                )

                // A missing preset name becomes empty and a missing max video count becomes 6;
                // WaitingRoomType.valueOf throws IllegalArgumentException if the name matches no
                // constant.
                return PresetInfo(
                    config = it.config,
                    name = it.presetName ?: "",
                    waitingRoomType = WaitingRoomType.valueOf(
                        it.permissions?.waitingRoomType?.name ?: ""
                    ),
                    gridInfo = GridInfo(
                        it.theme?.grid?.multi?.maxVideoCount ?: 6
                    ),
                    permissions = selfPermissions,
                    ui = DyteDesignToken.getDesignTokenFromV1(userPresetData = userPresetData)
                )
            }

            throw IllegalArgumentException("not enough data to build preset info from v1")
        }

        /**
         * All fields are read as non-null here, and the grid size comes from the mobile streams
         * config instead of the theme.
         */
        internal fun getPresetInfoFromV2(participantPreset: ParticipantPreset): PresetInfo {

            val selfPermissions = SelfPermissions.getParticipantPermissionsFromV2(
                participantPreset
            )

            return PresetInfo(
                config = participantPreset.config,
                name = participantPreset.name,
                waitingRoomType = WaitingRoomType.valueOf(participantPreset.permissions.waitingRoomType),
                gridInfo = GridInfo(
                    participantPreset.config.streamsConfig.mobile
                ),
                permissions = selfPermissions,
                ui = DyteDesignToken.getDesignTokenFromV2(participantPreset)
            )
        }

    }
}
