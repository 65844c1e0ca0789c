package io.evbenor.core.room

import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils.RoomEvent
import socket.room.GetRoomStageStateResponse

/**
 * Room requests of the socket-service path: GET_ROOM_STAGE_STATE, a requestResponse with no
 * payload, answered with `socket.room.GetRoomStageStateResponse`.
 */
internal class RoomSocketHandler(private val socketService: ISockratesSocketService) {

    /**
     * Returns null when the server gives no answer.
     */
    suspend fun getRoomStageState(): RoomStageState? {
        // A missing reply ends the call here, before decode, so callers see null rather than an
        // exception.
        val response = socketService.requestResponse(RoomEvent.GET_ROOM_STAGE_STATE.id, null)
            ?: return null
        // A reply whose bytes do not form a valid GetRoomStageStateResponse throws here instead of
        // returning null.
        val stageState = GetRoomStageStateResponse.ADAPTER.decode(response)
        // The three lists are passed on as decoded, with no filtering.
        return RoomStageState(
            onStagePeerIds = stageState.on_stage_peer_ids,
            approvedStagePeerIds = stageState.approved_stage_peer_ids,
            requestStagePeerIds = stageState.request_stage_peer_ids,
        )
    }
}
