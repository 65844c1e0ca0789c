/*
 * Builds the one waiting-room flag from either preset format. The v1 factory walks the nullable v1
 * tree, the v2 factory reads the required v2 field, and toMap exposes the flag under a single key.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * Whether a participant may accept or reject those waiting to join.
 */
data class WaitingRoomPermissions(
    val canAcceptRequests: Boolean,
) {
    companion object {
        internal fun getPermissionsFromV1(userPresetData: UserPresetDataWrapper): WaitingRoomPermissions {
            // Throws IllegalArgumentException when the v1 reply has no data, preset or
            // permissions. An absent acceptWaitingRequests flag inside present permissions becomes
            // false.
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build waiting room permissions from v1 api")
            return WaitingRoomPermissions(canAcceptRequests = permissions.acceptWaitingRequests ?: false)
        }

        internal fun getPermissionsFromV2(participantPreset: ParticipantPreset): WaitingRoomPermissions {
            return WaitingRoomPermissions(
                canAcceptRequests = participantPreset.permissions.acceptWaitingRequests,
            )
        }
    }

    fun toMap(): Map<String, Any> {
        return hashMapOf("canAcceptRequests" to canAcceptRequests)
    }
}
