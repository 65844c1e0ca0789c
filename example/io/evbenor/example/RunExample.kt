package io.evbenor.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import io.evbenor.core.models.DyteMeetingInfoV2
import meetingserver.MeetingServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * Runs the example under Robolectric: starts the backend stand-in on this machine, opens
 * ExampleMeetingActivity as an app would, starts its meeting and runs the main looper until the
 * activity has left and released it.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RunExample {
    @Test
    fun run() {
        val server = MeetingServer.start()
        server.verbose = false
        server.meeting("example-meeting").title = "Example meeting"
        // A host preset token for the meeting configured just above.
        val token = server.tokenV2("example-meeting", "example-user", "Example User", preset = "host")

        val controller = Robolectric.buildActivity(ExampleMeetingActivity::class.java)
        val application = controller.get().application
        // Granted before setup, as init asks for audio and video permissions when the meeting
        // allows them.
        shadowOf(application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val activity = controller.setup().get()
        activity.startMeeting(DyteMeetingInfoV2(token, baseUrl = server.baseDomain))

        // Callbacks are posted through MainScope to the main looper, which Robolectric runs only
        // when it is idled here; the deadline caps the wait at 60 s.
        val deadline = System.currentTimeMillis() + 60_000
        while (!activity.finishedMeeting) {
            check(System.currentTimeMillis() < deadline) { "the example did not finish in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
