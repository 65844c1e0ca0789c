package io.evbenor.core.host

/**
 * A host's controls over another participant. Callers check the host permissions first; the
 * effect comes back from the server as the events the controllers already handle.
 */
internal interface IHostController {
    /**
     * [id] is the target peer's id; the effect arrives later as server events.
     */
    suspend fun muteAudio(id: String)

    suspend fun muteVideo(id: String)

    suspend fun pinPeer(id: String)

    /**
     * Clears the room's pin, whoever holds it.
     */
    suspend fun unpinPeer()

    suspend fun kickPeer(id: String)
}
