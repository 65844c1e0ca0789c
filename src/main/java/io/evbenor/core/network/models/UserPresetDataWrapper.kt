package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Reply of the v1 `POST /v1/userpreset`: `{"data": {"preset": UserPresetModel}}`. Both levels may
 * be absent; the preset factories throw then.
 */
@Serializable
data class UserPresetDataWrapper(
    val data: UserPresetData? = null,
) {
    /**
     * preset defaults to null, so `{"data": {}}` decodes. A caller must check both levels before
     * use.
     */
    @Serializable
    data class UserPresetData(
        val preset: UserPresetModel? = null,
    )
}

/**
 * Body of the v1 `POST /v1/userpreset`.
 */
@Serializable
data class UserPresetRequestModel(
    val authToken: String,
    /** Always "CLIENT_APP". */
    val clientType: String,
    val roomName: String,
    val sdkVersion: String,
)
