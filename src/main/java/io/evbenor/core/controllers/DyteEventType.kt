/*
 * Defines the closed set of meeting-room events. Events that carry no data are singleton objects,
 * and events that carry data are classes with read-only fields, such as an exception, a
 * participant or a list of plugins.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * Because the class is sealed, a when over these subclasses can be exhaustive without an else
 * branch, so adding a subclass makes such when expressions fail to compile until they handle it.
 */
sealed class DyteEventType {
    object OnMeetingRoomInitStarted : DyteEventType()
    object OnMeetingRoomInitCompleted : DyteEventType()
    class OnMeetingRoomInitFailed(val exception: Exception) : DyteEventType()
    object OnMeetingRoomLeave : DyteEventType()
    object OnMeetingRoomLeaveStarted : DyteEventType()
    object OnMeetingRoomJoinStarted : DyteEventType()
    class OnMeetingRoomJoined(val participant: DyteJoinedMeetingParticipant) : DyteEventType()
    class OnActiveTabUpdate(val id: String, val tabType: ActiveTabType) : DyteEventType()
    class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()
    /**
     * isReconnected defaults to false when the caller passes only the state string.
     */
    class OnMeetingStateChanged(val state: String, val isReconnected: Boolean = false) :
        DyteEventType()

    object OnAudioDevicesChanged : DyteEventType()
    object OnLiveStreamStarting : DyteEventType()
    object OnLiveStreamStarted : DyteEventType()
    object OnLiveStreamEnding : DyteEventType()
    object OnLiveStreamEnded : DyteEventType()
    object OnLiveStreamErrored : DyteEventType()
    class OnViewerCountUpdated(val count: Int) : DyteEventType()
    object OnMetaUpdate : DyteEventType()
    class OnScreenShareUpdate(val screenShares: List<DyteJoinedMeetingParticipant>) :
        DyteEventType()

    class OnPluginsUpdates(val activePlugins: List<DytePlugin>) : DyteEventType()
}
