package io.evbenor.core.host

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import media.ProducerKind
import media.ProducerState
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse

/**
 * Host controls for meetings on the socket service (hive media). The requests reuse the shape of
 * the broadcast they cause:
 * - muteAudio / muteVideo: HOST_CONTROL_PEER with a PeerProducerToggleBroadcastResponse naming the
 *   peer and the kind to pause (producer_id left empty). The server pauses that producer and sends
 *   the room PEER_PRODUCER_TOGGLE_BROADCAST with the real producer state; the peer then turns its
 *   own audio or video off.
 * - pinPeer: GLOBAL_PIN_PEER with a GlobalPeerPinningBroadcastResponse naming the peer; unpinPeer:
 *   GLOBAL_PIN_PEER without payload. The server sends the room, the sender too,
 *   GLOBAL_PEER_PIN_BROADCAST with the same payload (none when unpinned).
 * - kickPeer: through the hive room node controller (KICK_PEER); the server sends KICK to that peer
 *   and PEER_LEAVE_BROADCAST to the others.
 */
internal class HostSocketServiceController(private val controllerContainer: IControllerContainer) :
    IHostController {

    override suspend fun muteAudio(id: String) {
        DyteLogger.info("HostController::muteAudio::$id")
        // Hosts can only pause: pauseProducer always sends pause = true.
        pauseProducer(id, ProducerKind.AUDIO)
    }

    override suspend fun muteVideo(id: String) {
        DyteLogger.info("HostController::muteVideo::$id")
        pauseProducer(id, ProducerKind.VIDEO)
    }

    override suspend fun pinPeer(id: String) {
        DyteLogger.info("HostController::pinPeer::$id")
        controllerContainer.sockratesSocketService.send(
            SocketServiceUtils.MediaEvent.GLOBAL_PIN_PEER.id,
            GlobalPeerPinningBroadcastResponse.ADAPTER.encode(GlobalPeerPinningBroadcastResponse(participant_id = id)),
        )
    }

    override suspend fun unpinPeer() {
        DyteLogger.info("HostController::unpinPeer")
        // A null payload means unpin; the broadcast that comes back carries none either.
        controllerContainer.sockratesSocketService.send(SocketServiceUtils.MediaEvent.GLOBAL_PIN_PEER.id, null)
    }

    override suspend fun kickPeer(id: String) {
        DyteLogger.info("HostController::kickPeer::$id")
        // Kicks go through the room node controller's KICK_PEER, not a socket service event.
        controllerContainer.roomNodeController.kickPeer(id)
    }

    private suspend fun pauseProducer(id: String, kind: ProducerKind) {
        // producer_id stays empty, so only the peer and kind are named. The server finds the
        // producer and broadcasts its real state.
        val request = PeerProducerToggleBroadcastResponse(
            participant_id = id,
            producer_state = ProducerState(kind = kind, pause = true),
        )
        controllerContainer.sockratesSocketService.send(
            SocketServiceUtils.MediaEvent.HOST_CONTROL_PEER.id,
            PeerProducerToggleBroadcastResponse.ADAPTER.encode(request),
        )
    }
}
