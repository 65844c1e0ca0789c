package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * Whether a participant may start and stop the meeting's live stream.
 */
data class LiveStreamPermissions(
    val canLiveStream: Boolean,
) {
    companion object {
        /**
         * Always false: live streaming has only v2 routes.
         */
        internal fun getLiveStreamPermissionsFromV1(userPresetData: UserPresetDataWrapper): LiveStreamPermissions {
            // The v1 preset is not read at all, whatever it contains.
            return LiveStreamPermissions(canLiveStream = false)
        }

        internal fun getLiveStreamPermissionsFromV2(participantPreset: ParticipantPreset): LiveStreamPermissions {
            return LiveStreamPermissions(canLiveStream = participantPreset.permissions.canLivestream)
        }
    }

    fun toMap(): Map<String, Any> {
        // The key is fixed text; renaming the property does not rename the key.
        return hashMapOf("canLiveStream" to canLiveStream)
    }
}
