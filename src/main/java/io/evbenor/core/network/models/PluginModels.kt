package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * A plugin as the REST API lists it; the fields DytePlugin is built from.
 */
@Serializable
data class PluginData(
    val id: String,
    val name: String,
    val description: String,
    val picture: String,
    val private: Boolean,
    val staggered: Boolean,
    val baseURL: String,
)

/**
 * Reply of `GET /v2/plugins/user`: `{"data": {"plugins": [PluginData, ...]}}`.
 */
@Serializable
data class MultiplePluginResponse(
    val data: PluginsData,
) {
    /**
     * plugins is required. A reply without the key fails decoding, while an empty list decodes.
     */
    @Serializable
    data class PluginsData(
        val plugins: List<PluginData>,
    )
}

/**
 * Reply of `GET /v2/plugins/view/{pluginId}`: `{"data": PluginData}`.
 */
@Serializable
data class PluginResponse(
    val data: PluginData,
)

/**
 * Body of `POST /v2/plugins/authorize/{pluginId}`.
 */
@Serializable
data class PluginAuthorizationModel(
    val roomName: String,
    val peerId: String,
)

/**
 * Reply of `POST /v2/plugins/authorize/{pluginId}`: `{"data": {"token": ...}}`, the token the
 * plugin page is loaded with.
 */
@Serializable
data class PluginAuthResponse(
    val data: PluginAuthData,
) {
    /**
     * token is required, so a reply without it throws on decoding.
     */
    @Serializable
    data class PluginAuthData(
        val token: String,
    )
}

/**
 * The plugin's own `{baseURL}/dyte-config.json`, served by the plugin's host.
 */
@Serializable
data class PluginConfigResponse(
    val name: String? = null,
    val version: String? = null,
)
