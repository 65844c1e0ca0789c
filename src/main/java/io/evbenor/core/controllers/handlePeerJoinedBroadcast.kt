/*
 * Decodes a peer-joined broadcast and, for any peer other than the local one, adds it to the
 * participant list and then refreshes the grid. Exceptions during decoding or handling are logged
 * rather than thrown.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerFlags
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser

import media.edge.PeerJoinBroadcastResponse

internal suspend fun HiveController.handlePeerJoinedBroadcast(payload: ByteArray?) {
    logger.info("HiveDebug: Peer Joined Broadcast")
    // Broadcasts that arrive before this controller has joined the room are dropped.
    if (!roomJoined) return
    try {
        // A null payload throws here and the catch below logs it. A missing participant returns
        // silently.
        val peerJoinedResponse = (PeerJoinBroadcastResponse.ADAPTER.decode(payload!!)).participant ?: return
        logger.info("HiveController: Got peer joined with Id: ${peerJoinedResponse.peer_id}")
        // Skips the entry whose peer id equals this controller's own peerId, so the local peer is
        // not added as a joined participant.
        if (peerId != peerJoinedResponse.peer_id) {
            // Only the peer id, user id and display name come from the payload; a missing user id
            // becomes an empty string, and the other fields take fixed defaults.
            val dyteParticipant = WebSocketMeetingPeerUser(
                peerJoinedResponse.peer_id,
                peerJoinedResponse.user_id ?: "",
                peerJoinedResponse.display_name,
                isHost = false,
                flags = MeetingPeerFlags(),
                canProduce = true,
                status = MeetingPeerMetadata("", ""),
                isRecorder = false,
            )
            controllerContainer.participantController.onPeerJoined(dyteParticipant)
            controllerContainer.participantController.refreshGridParticipantsHive()
        }
    } catch (e: Exception) {
        logger.error("HiveController: Error in peer joined broadcast", e)
    }
}
