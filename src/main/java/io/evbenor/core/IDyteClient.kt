/*
 * Declares the contract of a meeting client: initializing from meeting info, joining and leaving
 * the room, releasing it, reaching per-feature objects such as chat, polls, recording, plugins,
 * stage and live stream, and registering event listeners. Lifecycle calls come in forms without
 * callbacks and forms with success and failure callbacks; some failure callbacks take no argument
 * and others receive a DyteError. Every listener kind has an add method paired with a remove
 * method of the same listener type, so registration can be undone one listener at a time.
 */
package io.evbenor.core

import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant

interface IDyteClient {
    /**
     * Gives the caller no direct signal of success or failure.
     */
    fun init(
        dyteMeetingInfo: DyteMeetingInfo,
    )

    fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onInitCompleted: () -> Unit,
        onInitFailed: () -> Unit,
    )

    /**
     * Same as the overloads above but taking DyteMeetingInfoV2.
     */
    fun init(
        dyteMeetingInfo: DyteMeetingInfoV2
    )

    fun init(
        dyteMeetingInfo: DyteMeetingInfoV2,
        onInitCompleted: () -> Unit,
        onInitFailed: () -> Unit,
    )

    /**
     * Differs from the overload above only in that the failure callback receives a DyteError.
     */
    fun init(
        dyteMeetingInfo: DyteMeetingInfoV2,
        onInitSuccess: () -> Unit,
        onInitFailure: (DyteError) -> Unit,
    )


    fun joinRoom()

    /**
     * The failure callback gets no error detail; release and the second callback form of leaveRoom
     * pass a DyteError instead.
     */
    fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit)

    fun leaveRoom()

    fun leaveRoom(onRoomLeft: () -> Unit, onRoomLeaveFailed: () -> Unit)

    fun release()

    fun release(onReleaseSuccess: () -> Unit, onReleaseFailed: (error: DyteError) -> Unit)

    /**
     * Unlike the other callback form of leaveRoom, failure here is reported with a DyteError.
     */
    fun leaveRoom(onRoomLeaveSuccess: () -> Unit, onRoomLeaveFailure: (error: DyteError) -> Unit)

    val localUser: DyteSelfParticipant

    val participants: DyteRoomParticipants

    /**
     * Each feature object from here to liveStream except meta has an add/remove listener pair
     * below whose type carries the same feature name.
     */
    val chat: DyteChat

    val recording: DyteRecording

    val polls: DytePoll

    val meta: DyteMeta

    val plugins: DytePlugins

    val stage: DyteStage

    val liveStream: DyteLiveStream

    //region Listeners
    fun addMeetingRoomEventsListener(
        meetingRoomEventsListener: DyteMeetingRoomEventsListener
    )

    fun removeMeetingRoomEventsListener(
        meetingRoomEventsListener: DyteMeetingRoomEventsListener
    )

    fun addSelfEventsListener(
        selfEventsListener: DyteSelfEventsListener
    )

    fun removeSelfEventsListener(
        selfEventsListener: DyteSelfEventsListener
    )

    fun addParticipantEventsListener(
        participantEventsListener: DyteParticipantEventsListener
    )

    fun removeParticipantEventsListener(
        participantEventsListener: DyteParticipantEventsListener
    )

    fun addPluginEventsListener(
        pluginEventsListener: DytePluginEventsListener
    )

    fun removePluginEventsListener(
        pluginEventsListener: DytePluginEventsListener
    )

    fun addLiveStreamEventsListener(
        liveStreamEventsListener: DyteLiveStreamEventsListener
    )

    fun removeLiveStreamEventsListener(
        liveStreamEventsListener: DyteLiveStreamEventsListener
    )

    /**
     * Waitlist events have a listener pair but no feature property on this interface.
     */
    fun addWaitlistEventsListener(
        waitlistEventsListener: DyteWaitlistEventsListener
    )

    fun removeWaitlistEventsListener(
        waitlistEventsListener: DyteWaitlistEventsListener
    )

    fun addStageEventsListener(
        stageEventsListener: DyteStageEventListener
    )

    fun removeStageEventsListener(
        stageEventsListener: DyteStageEventListener
    )

    fun addChatEventsListener(
        chatEventsListener: DyteChatEventsListener
    )

    fun removeChatEventsListener(
        chatEventsListener: DyteChatEventsListener
    )

    fun addRecordingEventsListener(
        recordingEventsListener: DyteRecordingEventsListener
    )

    fun removeRecordingEventsListener(
        recordingEventsListener: DyteRecordingEventsListener
    )

    fun addPollEventsListener(
        pollEventsListener: DytePollEventsListener
    )

    fun removePollEventsListener(
        pollEventsListener: DytePollEventsListener
    )

    fun addDataUpdateListener(
        dataUpdateListener: DyteDataUpdateListener
    )

    fun removeDataUpdateListener(
        dataUpdateListener: DyteDataUpdateListener
    )


    /**
     * Chat channel events use a type separate from the chat events listener, so code needing both
     * must register each.
     */
    fun addChatChannelEventsListener(
        chatChannelEventsListener: DyteChatChannelEventsListener
    )

    fun removeChatChannelEventsListener(
        chatChannelEventsListener: DyteChatChannelEventsListener
    )
    //endregion
}
