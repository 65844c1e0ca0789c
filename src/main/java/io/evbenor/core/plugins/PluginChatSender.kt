package io.evbenor.core.plugins

/**
 * Sends a plugin's text message to the room chat.
 */
internal interface PluginChatSender {
    suspend fun sendTextMessageFromPlugin(message: String)
}
