package io.evbenor.core.plugins

/**
 * Holds the one plugins controller waiting for the room join, and passes the join on to it.
 */
internal class PluginsInternalRoomJoinListenerStore : PluginsInternalRoomJoinListener {
    private var listener: PluginsInternalRoomJoinListener? = null

    fun addListener(listener: PluginsInternalRoomJoinListener) {
        // Replaces any earlier listener, so only the last one added is told.
        this.listener = listener
    }

    fun removeListener() {
        listener = null
    }

    override suspend fun onRoomJoined() {
        // A join that arrives with no listener set is dropped, not replayed later.
        listener?.onRoomJoined()
    }
}
