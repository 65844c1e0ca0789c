package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A peer in the room as the room node describes it (PEER_JOINED, and the peers of the JOIN_ROOM
 * reply); the hive path builds the same model from its protobuf peers.
 */
@Serializable
data class WebSocketMeetingPeerUser(
    val id: String,
    val userId: String = "",
    val name: String = "",
    val audioEnabled: Boolean = false,
    val videoEnabled: Boolean = false,
    val screenShareEnabled: Boolean = false,
    val roomJoined: Boolean = false,
    val flags: MeetingPeerFlags = MeetingPeerFlags(),
    val activeConnection: Boolean = true,
    val metadata: MeetingPeerMetadata = MeetingPeerMetadata(),
    val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE,
) : BasePayloadModel() {

    /**
     * The shape the hive peer-joined broadcast builds, mapped onto the full form above: [status]
     * becomes [metadata]. [isHost], [canProduce] and [isRecorder] have no field here; the broadcast
     * passes fixed values for them and the recorder flag lives in [flags].
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        id: String,
        userId: String,
        name: String,
        isHost: Boolean,
        flags: MeetingPeerFlags,
        canProduce: Boolean,
        status: MeetingPeerMetadata,
        isRecorder: Boolean,
    ) : this(id = id, userId = userId, name = name, flags = flags, metadata = status)

    companion object {
        /**
         * Builds a joined participant from [peer] with its stage status. Audio and video start off;
         * the caller applies [audioEnabled] and [videoEnabled] where it tracks them, since setting
         * them notifies listeners.
         */
        internal fun fromWebSocketMeetingPeerUser(
            peer: WebSocketMeetingPeerUser,
            self: DyteSelfParticipant,
            participantController: ParticipantController,
            hostController: IHostController,
        ): DyteJoinedMeetingParticipant {
            // isHost is always false and clientSpecificId always null here, whatever the peer
            // says. The empty-string default of picture becomes null, so a peer without a picture
            // has none rather than an empty URL. roomJoined, activeConnection and
            // screenShareEnabled of the peer are not read.
            val participant = DyteJoinedMeetingParticipant(
                id = peer.id,
                userId = peer.userId,
                name = peer.name,
                picture = peer.metadata.picture.ifEmpty { null },
                isHost = false,
                clientSpecificId = null,
                flags = ParticipantFlags(
                    recorder = peer.flags.recorder,
                    hiddenParticipant = peer.flags.hiddenParticipant,
                    hiddenInWebinar = false,
                ),
                presetName = peer.metadata.presetName,
                participantController = participantController,
                hostController = hostController,
                selfPermissions = self.permissions,
            )
            // The stage status is set on the new object before it is returned, so no caller sees
            // the participant without it.
            participant._stageStatus = StageStatus.fromWebsocketStageStatus(peer.stageStatus)
            return participant
        }
    }
}
