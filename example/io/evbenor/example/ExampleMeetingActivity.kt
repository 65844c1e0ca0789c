/*
 * Drives one meeting through a single client: onCreate builds it and hooks the room listener,
 * startMeeting chains init into joinRoom, and onJoined prints meeting data, hooks chat and sends a
 * message. The first chat message received starts leaveRoom and then release, each started only
 * from the previous step's success callback. finishedMeeting becomes true at the end or on any
 * failure.
 */
package io.evbenor.example

import android.app.Activity
import android.os.Bundle
import io.evbenor.core.DyteError
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.platform.DyteAndroidPlatformUtilsProvider

/**
 * What an app does: creates the client with the Android provider, listens to the meeting room,
 * inits, joins, reads the meeting's data, sends a chat message, and once the message comes back
 * leaves and releases. Everything it gets back is printed.
 */
class ExampleMeetingActivity : Activity() {
    lateinit var client: DyteMobileClient
    /**
     * True after release succeeds or after any failure. Only this class can set it, and the caller
     * keeps looping until it becomes true.
     */
    var finishedMeeting = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = DyteMobileClient(DyteAndroidPlatformUtilsProvider(this))
        client.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            override fun onMeetingInitCompleted() = println("meeting room: init completed")
            override fun onMeetingRoomJoinCompleted() = println("meeting room: joined")
            override fun onMeetingRoomLeaveCompleted() = println("meeting room: left")
            override fun onConnectedToMeetingRoom() = println("meeting room: connected")
        })
    }

    fun startMeeting(meetingInfo: DyteMeetingInfoV2) {
        // A join failure drops its error and reports only the step name "join". An init failure
        // reports the error's message.
        client.init(meetingInfo, onInitSuccess = { client.joinRoom(::onJoined, { fail("join") }) }, onInitFailure = ::fail)
    }

    private fun onJoined() {
        val meta = client.meta
        println("title: ${meta.meetingTitle}")
        println("room name: ${meta.roomName}")
        println("meeting id: ${meta.meetingId}")
        println("type: ${meta.meetingType}")
        println("state: ${meta.meetingState}")
        println("started at: ${meta.meetingStartedTimestamp}")
        println("self: ${client.localUser.name} (${client.localUser.presetName})")
        // Registered before the message is sent, so a message that arrives right after the send is
        // not missed.
        client.addChatEventsListener(object : DyteChatEventsListener {
            override fun onNewChatMessage(message: DyteChatMessage) {
                if (message is DyteTextMessage) println("chat from ${message.displayName}: ${message.message}")
                // Any received message, text or not, starts the leave. Release runs only once the
                // leave has succeeded.
                client.leaveRoom({
                    client.release({
                        println("released")
                        finishedMeeting = true
                    }, ::fail)
                }, ::fail)
            }
        })
        client.chat.sendTextMessage("Hello from the example")
    }

    private fun fail(error: DyteError) = fail(error.message)

    private fun fail(step: String) {
        println("failed: $step")
        finishedMeeting = true
    }
}
