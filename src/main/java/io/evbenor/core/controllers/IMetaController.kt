/*
 * Holds the meeting and participant metadata, covering identity, auth token, room and meeting ids,
 * meeting kind flags, hive mode, design token and config, with setters for the values that change
 * during a session.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.ParticipantInfo

internal interface IMetaController {
    var meetingTitle: String

    val meetingStartedTimestamp: String

    /**
     * meetingStartedTimestamp is read-only, and this method is the only way the interface offers
     * to set it.
     */
    fun setMeetingStartedTimestamp(timestamp: String)

    val meetingState: DyteMeetingState

    val peerId: String

    val displayName: String

    val roomName: String

    val authToken: String

    val orgId: String

    val meetingId: String

    val isGroupCall: Boolean

    val isWebinar: Boolean

    val isV2AuthToken: Boolean

    var roomUuid: String

    fun getIsHive(): Boolean

    fun setIsHive(isHive: Boolean)

    val meetingType: DyteMeetingType

    var designToken: DyteDesignToken

    fun refreshPeerId(): String

    fun setParticipantInfo(participantInfo: ParticipantInfo)

    val meetingConfig: MeetingConfig

    fun syncTab(id: String, tabType: ActiveTabType)
}
