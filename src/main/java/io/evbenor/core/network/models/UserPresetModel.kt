/*
 * Holds a user preset for kotlinx.serialization, grouping permissions, theme, version, name, UI
 * and participant config into one serializable record.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without config fails to decode because it has no default, while any other absent key
 * becomes null; ui and config use their property names as keys.
 */
@Serializable
data class UserPresetModel(
    @SerialName("permissions")
    val permissions: UserPresetPermissionsModel? = null,
    @SerialName("theme")
    val theme: UserPresetThemeModel? = null,
    @SerialName("version")
    val version: String? = null,
    @SerialName("preset_name")
    val presetName: String? = null,
    val ui: UserPresetUI? = null,
    val config: ParticipantPresetConfig
)
