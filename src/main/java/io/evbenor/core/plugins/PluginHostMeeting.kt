package io.evbenor.core.plugins

import io.evbenor.core.Result

/**
 * What a plugin asks of the meeting: activating and deactivating it for the room, and passing on
 * the messages its web page sends.
 */
internal interface PluginHostMeeting {
    /**
     * A failure comes back as a Result, not as a throw.
     */
    suspend fun activatePlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception>

    suspend fun deactivatePlugin(pluginId: String): Result<Unit, Exception>

    suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage)
}
