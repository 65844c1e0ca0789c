package io.evbenor.core.plugins.socketservice

import io.evbenor.core.socket.socketservice.SocketServiceUtils

/**
 * Socket-service event ids of plugins, `(4 shl 16) + slug`: ADD_PLUGIN = 0x40000. A plugin's web
 * page sends the ids of the requests it may make itself as its message `type`; the payloads are in
 * [PluginsSocketHandler].
 */
internal enum class PluginsSocketEvent(slug: Int) {
    /**
     * Slugs must stay unique and below 0x10000, or an id spills into the next base. For example,
     * STORE_DELETE = 0x4000C.
     */
    ADD_PLUGIN(slug = 0),
    REMOVE_PLUGIN(slug = 1),
    GET_ACTIVE_PLUGINS(slug = 2),
    CUSTOM_PLUGIN_EVENT_TO_ROOM(slug = 3),
    CUSTOM_PLUGIN_EVENT_TO_PEERS(slug = 4),
    ENABLE_PLUGIN_FOR_ROOM(slug = 5),
    ENABLE_PLUGIN_FOR_PEERS(slug = 6),
    DISABLE_PLUGIN_FOR_ROOM(slug = 7),
    DISABLE_PLUGIN_FOR_PEERS(slug = 8),
    STORE_INSERT_KEYS(slug = 9),
    STORE_GET_KEYS(slug = 10),
    STORE_DELETE_KEYS(slug = 11),
    STORE_DELETE(slug = 12);

    /**
     * Must stay declared before id, as in SocketServiceUtils.PresetEvent.
     */
    private val base: Int = 0x0004
    /**
     * Initializers run top to bottom. With id first, base would still read 0 and each id would be
     * the bare slug.
     */
    val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
