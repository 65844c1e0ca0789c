package io.evbenor.core.plugins.socketservice

/**
 * Items of one named store of a plugin, as the server reports them.
 */
internal data class PluginStore(
    val pluginId: String,
    val storeName: String,
    val storeItems: List<PluginsSocketHandler.PluginStoreKeyEntry>,
)
