package io.evbenor.core

import io.evbenor.core.Meetings.server
import io.evbenor.core.models.DyteMeetingType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MeetingLifecycleTest {
    @Test
    fun v2ClientInitsAndJoinsOnTheSocketServicePath() {
        val meetingId = Meetings.newMeetingId(useHive = true)
        val client = Meetings.joined(meetingId, "alice")
        assertEquals(meetingId, client.meta.meetingId)
        assertEquals(listOf("alice"), server.joined(meetingId))
    }

    @Test
    fun v2ClientInitsAndJoinsOnTheRoomNodePath() {
        val meetingId = Meetings.newMeetingId(useHive = false)
        val client = Meetings.joined(meetingId, "bob")
        assertEquals(meetingId, client.meta.meetingId)
        assertEquals(DyteMeetingType.GROUP_CALL, client.meta.meetingType)
    }
}
