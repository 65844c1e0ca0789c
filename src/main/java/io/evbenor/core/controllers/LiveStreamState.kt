package io.evbenor.core.controllers

/**
 * State of the room's live stream: NONE until a stream is known, then STARTED, STOPPED or ERRORED
 * as the socket events report.
 */
enum class LiveStreamState {
    /**
     * The state before any live stream event has been seen.
     */
    NONE,
    STARTED,
    STOPPED,
    ERRORED,
}
