/*
 * Declares the contract for joining and leaving a room node and for driving hive transports,
 * producers and consumers. Seven members default to empty bodies and both kick methods default to
 * returning true. An implementer must therefore supply only joinRoom, connectToMediaProduction and
 * leaveRoom.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.media.hive.HiveTransport
import media.ProducerState

interface IRoomNodeController {

    fun init() {

    }

    /**
     * Both callbacks default to null, so callers may omit them.
     */
    suspend fun joinRoom(onRoomJoined: (() -> Unit)? = null, onRoomJoinFailed: ((DyteError) -> Unit)? = null)

    suspend fun connectToMediaProduction()

    fun connectProducerTransport() {

    }

    suspend fun reconnectTransport(transport: HiveTransport) {

    }

    suspend fun activatePeer(peerId: String, producers: List<ProducerState>, force: Boolean?) {

    }

    suspend fun deactivatePeer(peerId: String, producers: List<ProducerState>) {

    }

    suspend fun closeConsumers(peers: List<String>) {

    }

    suspend fun consumePeer(producingPeerId: String, force: Boolean? = null) {

    }

    fun leaveRoom()

    suspend fun kickPeer(peerId: String): Boolean {
        return true
    }

    suspend fun kickAll(): Boolean {
        return true
    }
}
