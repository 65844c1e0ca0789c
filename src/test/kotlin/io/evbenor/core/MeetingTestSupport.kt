package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.platform.DyteAndroidPlatformUtilsProvider
import meetingserver.MeetingServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Test support: clients made as an app makes them (an Activity, the Android provider,
 * DyteMobileClient), pointed at the backend stand-in; and waits that keep the main looper running.
 */
internal object Meetings {
    val server: MeetingServer by lazy { MeetingServer.start() }

    fun newMeetingId(useHive: Boolean, viewType: String = "GROUP_CALL"): String {
        val id = "m-" + UUID.randomUUID().toString().take(8)
        server.meeting(id).useHive = useHive
        server.meeting(id).viewType = viewType
        return id
    }

    /** A client as an app makes it, with camera and microphone granted. */
    fun newClient(): DyteMobileClient {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        return DyteMobileClient(DyteAndroidPlatformUtilsProvider(activity))
    }

    fun infoV2(meetingId: String, participantId: String, preset: String = "participant") =
        DyteMeetingInfoV2(server.tokenV2(meetingId, participantId, participantId, preset), baseUrl = server.baseDomain)

    fun infoV1(roomName: String, participantId: String, preset: String = "participant") =
        DyteMeetingInfo(server.tokenV1(participantId, participantId, preset), roomName, baseUrl = server.baseDomain)

    /**
     * Inits (v2, or v1 with the meeting id as room name) and joins a client on the meeting; fails
     * the test if either step fails.
     */
    fun joined(meetingId: String, participantId: String, preset: String = "participant", v1: Boolean = false): DyteMobileClient {
        val client = newClient()
        var initDone = false
        val onFailed = { throw AssertionError("init of $participantId failed") }
        if (v1) {
            client.init(infoV1(meetingId, participantId, preset), { initDone = true }, onFailed)
        } else {
            client.init(infoV2(meetingId, participantId, preset), { initDone = true }, onFailed)
        }
        await("init of $participantId") { initDone }
        var joinedRoom = false
        client.joinRoom({ joinedRoom = true }, { throw AssertionError("join failed") })
        await("join of $participantId") { joinedRoom }
        return client
    }
}

/** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
internal fun await(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}
