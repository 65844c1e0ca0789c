package io.evbenor.core.plugins

/**
 * Requests a plugin's web page sends as its message `type` that the meeting answers itself,
 * without the server. The reply goes back with the same `type` and `uuid`.
 */
internal enum class LocalPluginEvent(val id: Int) {
    /**
     * Ids 1 to 7 never meet the PluginsSocketEvent ids, 0x40000 and up, that share the same `type`
     * field.
     */
    GET_PLUGIN_INITIATOR(1),
    GET_DISPLAY_TITLE(2),
    GET_ROOM_NAME(3),
    CHAT_MESSAGE(4),
    GET_PEER(5),
    GET_PEERS(6),
    CUSTOM_PLUGIN_EVENT_TO_PARENT(7),
}
