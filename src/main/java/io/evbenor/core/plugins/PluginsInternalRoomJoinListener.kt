package io.evbenor.core.plugins

/**
 * Told once self has joined the room.
 */
internal interface PluginsInternalRoomJoinListener {
    suspend fun onRoomJoined()
}
