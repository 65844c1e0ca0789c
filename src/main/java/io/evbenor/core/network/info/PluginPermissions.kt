/*
 * Converts plugin permissions from either the V1 preset wrapper or a V2 participant preset into
 * one shape, and exposes part of it as a map. V1 input may lack any flag. V2 input is read
 * directly, with no null handling.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.PluginConfig
import io.evbenor.core.network.models.UserPresetDataWrapper

data class PluginPermissions(
    val canClose: Boolean,
    val canLaunch: Boolean,
    private val canEditAcl: Boolean,
    val config: Map<String, PluginConfig>,
) {
    companion object {
        internal fun getPluginPermissionsFromV1(userPresetData: UserPresetDataWrapper): PluginPermissions {
            // Throws IllegalArgumentException if data, preset or permissions is null. A missing
            // plugins block only turns each flag into false.
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build plugins permissions from v1 api")
            // The V1 canStart flag maps to canLaunch. V1 carries no plugin config, so config is an
            // empty map.
            return PluginPermissions(
                canClose = permissions.plugins?.canClose ?: false,
                canLaunch = permissions.plugins?.canStart ?: false,
                canEditAcl = permissions.plugins?.canEditAcl ?: false,
                config = emptyMap(),
            )
        }

        internal fun getPluginPermissionsFromV2(
            participantPreset: ParticipantPreset,
        ): PluginPermissions {
            // V2 input has no ACL flag read here, so canEditAcl is always false on this path.
            return PluginPermissions(
                canClose = participantPreset.permissions.plugins.canClose,
                canLaunch = participantPreset.permissions.plugins.canStart,
                canEditAcl = false,
                config = participantPreset.permissions.plugins.config,
            )
        }
    }

    /**
     * Only canClose and canLaunch are exposed. The private canEditAcl and the config map are left
     * out.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canClose" to canClose,
            "canLaunch" to canLaunch,
        )
    }
}
