package io.evbenor.core.host

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Host controls for meetings on the room node. Each request names the peer as `{"id": <peerId>}`
 * (UNPIN_PEER has no payload) and waits for the room node's ack; the room node then pushes:
 * - KICK_PEER: KICKED to that peer, PEER_LEFT `{"id"}` to the others;
 * - DISABLE_PEER_AUDIO / DISABLE_PEER_VIDEO: DISABLE_AUDIO / DISABLE_VIDEO to that peer, which
 *   turns its own audio or video off (for audio, the room then hears PEER_MUTED `{"peerId"}`);
 * - PIN_PEER / UNPIN_PEER: ROOM_MESSAGE `{"roomMessageType": "pinPeer", "pinnedPeerId": <id or
 *   null>}` to everyone, the sender too, and the pin in later JOIN_ROOM replies' pinnedPeerId.
 */
internal class HostRoomNodeController(private val controllerContainer: IControllerContainer) :
    IHostController {

    override suspend fun muteAudio(id: String) {
        DyteLogger.info("HostController::muteAudio::$id")
        // Only the request goes out; the peer mutes itself once DISABLE_AUDIO reaches it.
        controllerContainer.roomNodeSocketService.sendMessage(OutboundMeetingEventType.DISABLE_PEER_AUDIO, peerPayload(id))
    }

    override suspend fun muteVideo(id: String) {
        DyteLogger.info("HostController::muteVideo::$id")
        controllerContainer.roomNodeSocketService.sendMessage(OutboundMeetingEventType.DISABLE_PEER_VIDEO, peerPayload(id))
    }

    override suspend fun pinPeer(id: String) {
        DyteLogger.info("HostController::pinPeer::$id")
        controllerContainer.roomNodeSocketService.sendMessage(OutboundMeetingEventType.PIN_PEER, peerPayload(id))
    }

    override suspend fun unpinPeer() {
        DyteLogger.info("HostController::unpinPeer")
        // No peer is named: the room has a single pin, cleared whoever holds it.
        controllerContainer.roomNodeSocketService.sendMessage(OutboundMeetingEventType.UNPIN_PEER, null)
    }

    override suspend fun kickPeer(id: String) {
        DyteLogger.info("HostController::kickPeer::$id")
        // Nothing changes locally; the peer's removal shows up through KICKED and PEER_LEFT.
        controllerContainer.roomNodeSocketService.sendMessage(OutboundMeetingEventType.KICK_PEER, peerPayload(id))
    }

    /**
     * The payload of every request here but UNPIN_PEER, e.g. {"id":"p1"} for id "p1".
     */
    private fun peerPayload(id: String): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(id))
    }
}
