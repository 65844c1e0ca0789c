/*
 * Converts poll permissions from either the V1 preset wrapper or a V2 participant preset into
 * three flags, and exposes them as a map.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class PollPermissions(
    val canCreate: Boolean,
    val canVote: Boolean,
    val canView: Boolean,
) {
    companion object {
        internal fun getPollPermissionsFromV1(userPresetData: UserPresetDataWrapper): PollPermissions {
            // Throws IllegalArgumentException if data, preset or permissions is null. If only the
            // polls block is missing, all three flags become false.
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build polls permissions from v1 api")
            return PollPermissions(
                canCreate = permissions.polls?.canCreate ?: false,
                canVote = permissions.polls?.canVote ?: false,
                canView = permissions.polls?.canView ?: false,
            )
        }

        internal fun getPollPermissionsFromV2(
            participantPreset: ParticipantPreset,
        ): PollPermissions {
            // V2 flags are non-null and are copied one to one.
            return PollPermissions(
                canCreate = participantPreset.permissions.polls.canCreate,
                canVote = participantPreset.permissions.polls.canVote,
                canView = participantPreset.permissions.polls.canView,
            )
        }
    }

    /**
     * Each key matches its property name, and all three flags are included.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canCreate" to canCreate,
            "canView" to canView,
            "canVote" to canVote,
        )
    }
}
