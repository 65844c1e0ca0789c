package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger

/**
 * Takes the room-node socket's state names from EventController. The connection events that apps
 * see (DyteConnectionEventListener) are emitted by SocketController from the socket connection
 * listeners, on both media paths, so they are not emitted again here: this only records the state.
 */
internal class ConnectionController : IConnectionController {
    /**
     * The state arrives as a plain name; nothing here parses it, stores it or passes it on.
     */
    override fun onSocketStateChanged(state: String) {
        DyteLogger.debug("ConnectionController::onSocketStateChanged::$state")
    }
}
