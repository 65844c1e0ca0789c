/*
 * A deprecated participant subtype that carries the same identity fields, flags, controllers and
 * permissions as a joined participant, plus a factory that copies an existing joined participant
 * into this type.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.network.info.SelfPermissions

/**
 * The constructor is internal, so instances can only be created within this module, for example
 * through the factory below.
 */
@Deprecated(message = "Use DyteJoinedMeetingParticipant")
open class DyteScreenShareMeetingParticipant internal constructor(
    override val id: String,
    override val userId: String,
    override var name: String,
    override val picture: String?,
    override val isHost: Boolean,
    override val clientSpecificId: String?,
    override val flags: ParticipantFlags,
    override val presetName: String,
    participantController: ParticipantController,
    internal val _hostController: IHostController,
    internal val _selfPermissions: SelfPermissions,
) : DyteJoinedMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    clientSpecificId,
    flags,
    presetName,
    participantController,
    _hostController,
    _selfPermissions,
) {
    internal companion object {
        /**
         * Copies the source's values at the time of the call, so later reassignment of the
         * source's name or screen-share track does not reach the copy.
         */
        fun fromJoinedParticipant(participant: DyteJoinedMeetingParticipant): DyteScreenShareMeetingParticipant {
            return DyteScreenShareMeetingParticipant(
                id = participant.id,
                userId = participant.userId,
                name = participant.name,
                picture = participant.picture,
                isHost = participant.isHost,
                clientSpecificId = participant.clientSpecificId,
                flags = participant.flags,
                presetName = participant.presetName,
                participantController = participant.participantController,
                _hostController = participant.hostController,
                _selfPermissions = participant.selfPermissions,
            ).apply {
                // The screen-share track is not a constructor parameter, so it is set after
                // construction, and without this step the copy would have no track.
                _screenShareTrack = participant._screenShareTrack
            }
        }
    }
}
