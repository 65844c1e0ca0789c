/*
 * Typed forms of the plugin events that PluginsSocketHandler decodes from the socket service.
 * AddPlugin and RemovePlugin carry only ids, since they are room-wide broadcasts; every other kind
 * also keeps the event id and the optional message id it arrived with. Store messages wrap a
 * PluginStore, except StoreDelete, which names the store without items.
 */
package io.evbenor.core.plugins.socketservice

import kotlinx.serialization.json.JsonElement

/**
 * A plugin message from the socket service. [event] is the [PluginsSocketEvent] id it came on and
 * [id] its message id, so a reply reaches the plugin page with the `type` and `uuid` it sent.
 */
internal sealed class PluginSocketMessage {
    class AddPlugin(val pluginId: String, val enabledBy: String) : PluginSocketMessage()

    class RemovePlugin(val pluginId: String) : PluginSocketMessage()

    /**
     * enabledBy is the participant id the server reports, and id is null when the socket message
     * carries none.
     */
    class EnablePluginForRoom(
        val pluginId: String,
        val enabledBy: String,
        val event: Int,
        val id: String?,
    ) : PluginSocketMessage()

    class EnablePluginForPeers(
        val pluginId: String,
        val enabledBy: String,
        val event: Int,
        val id: String?,
    ) : PluginSocketMessage()

    class DisablePluginForRoom(
        val pluginId: String,
        val disabledBy: String,
        val event: Int,
        val id: String?,
    ) : PluginSocketMessage()

    class DisablePluginForPeers(
        val pluginId: String,
        val disabledBy: String,
        val event: Int,
        val id: String?,
    ) : PluginSocketMessage()

    /**
     * pluginData is JsonNull when the payload has no data key.
     */
    class CustomPluginEventToRoom(
        val pluginId: String,
        val pluginData: JsonElement,
        val event: Int,
        val id: String?,
    ) : PluginSocketMessage()

    class CustomPluginEventToPeers(
        val pluginId: String,
        val pluginData: JsonElement,
        val event: Int,
        val id: String?,
    ) : PluginSocketMessage()

    class StoreInsertKeys(val pluginStore: PluginStore, val event: Int, val id: String?) :
        PluginSocketMessage()

    /**
     * Built the same way as StoreInsertKeys, so storeItems must be present even for a get, or the
     * handler drops the message.
     */
    class StoreGetKeys(val pluginStore: PluginStore, val event: Int, val id: String?) :
        PluginSocketMessage()

    class StoreDeleteKeys(val pluginStore: PluginStore, val event: Int, val id: String?) :
        PluginSocketMessage()

    class StoreDelete(
        val pluginId: String,
        val storeName: String,
        val event: Int,
        val id: String?,
    ) : PluginSocketMessage()
}
