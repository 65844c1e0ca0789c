/*
 * Exercises the local participant of joined clients, reached through localUser, against the
 * meeting server from Meetings: turning mic and camera on and off, presets and OS permissions
 * refusing media, screen share through ScreenCaptureActivity, camera and audio route switching,
 * the self preview, video middlewares, setting a display name before joining, and joining without
 * OS permissions. Several scenarios are private helpers that run twice, with useHive false and
 * true. Every wait goes through await, which polls a condition, because producer lists, remote
 * participant state and listener calls change asynchronously. The helpers at the end drain the
 * started capture activities, unwrap a refused SelfController Result, and block until init or
 * joinRoom reports back.
 */
package io.evbenor.core.self

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.evbenor.core.DyteError
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.Meetings
import io.evbenor.core.Meetings.server
import io.evbenor.core.Result
import io.evbenor.core.SelfErrorCodes
import io.evbenor.core.await
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.media.DyteAndroidVideoMiddleware
import io.evbenor.core.media.ScreenCaptureActivity
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.platform.DyteAndroidPlatformUtilsProvider
import io.evbenor.webrtc.CameraVideoCaptureController
import io.webrtc.VideoFrame
import io.webrtc.VideoSink
import kotlinx.coroutines.runBlocking
import meetingserver.Preset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The local participant through DyteMobileClient.localUser against the backend stand-in: microphone
 * and camera, the checks before producing, screen share, devices, preview, video middlewares,
 * display name and OS permissions.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SelfTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed, so clients from one
     * test are left before the next begins.
     */
    @After
    fun leaveClients() = Meetings.leaveAll()

    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * This test and the next run the same scenario, differing only in useHive.
     */
    @Test
    fun micAndCameraOnTheRoomNodePath() = micAndCamera(useHive = false)

    @Test
    fun micAndCameraOnTheSocketServicePath() = micAndCamera(useHive = true)

    private fun micAndCamera(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        // These are lambdas rather than values, so each poll in await reads bob's current
        // participant list and the server's current producer list.
        val aliceAtBob = { bob.participants.joined.first { it.userId == "alice" } }
        val produced = { server.producers(meetingId, "alice") }
        // Both clients join with mic and camera on, so alice's producers are then exactly "audio"
        // and "video".
        await("alice's mic and camera at bob") { aliceAtBob().audioEnabled && aliceAtBob().videoEnabled }
        assertEquals(setOf("audio", "video"), produced().toSet())
        // The listeners are added only after the initial state is seen, so what they record is
        // meant to start with the toggles below.
        val selfEvents = mutableListOf<String>()
        alice.addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onAudioUpdate(audioEnabled: Boolean) { selfEvents += "audio $audioEnabled" }
            override fun onVideoUpdate(videoEnabled: Boolean) { selfEvents += "video $videoEnabled" }
        })
        val peerEvents = mutableListOf<String>()
        bob.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) { peerEvents += "${participant.userId} audio $audioEnabled" }
            override fun onVideoUpdate(videoEnabled: Boolean, participant: DyteMeetingParticipant) { peerEvents += "${participant.userId} video $videoEnabled" }
        })

        alice.localUser.disableAudio()
        // Disabling audio pauses the producer: the server lists "audio:paused" rather than
        // dropping the entry.
        await("mic paused") { "audio:paused" in produced() && !alice.localUser.audioEnabled && !aliceAtBob().audioEnabled }
        alice.localUser.enableAudio()
        await("mic resumed") { "audio" in produced() && alice.localUser.audioEnabled && aliceAtBob().audioEnabled }
        // The track is read before disabling, so the check after the await is on the same object.
        val camera = alice.localUser.videoTrack!!
        alice.localUser.disableVideo()
        // The entry "video" must be gone; a "video:paused" entry also satisfies this, since list
        // membership compares whole strings.
        await("camera off") { "video" !in produced() && !alice.localUser.videoEnabled && !aliceAtBob().videoEnabled }
        assertFalse("the camera paused", camera.enabled)
        alice.localUser.enableVideo()
        await("camera on") { "video" in produced() && alice.localUser.videoEnabled && aliceAtBob().videoEnabled }

        val expected = listOf("audio false", "audio true", "video false", "video true")
        // distinct() lets a listener be told the same state more than once; the wait needs four
        // distinct entries in each list, and then their order of first appearance must be exactly
        // audio false, audio true, video false, video true.
        await("listeners told") { selfEvents.distinct().size >= 4 && peerEvents.distinct().size >= 4 }
        assertEquals(expected, selfEvents.distinct())
        assertEquals(expected.map { "alice $it" }, peerEvents.distinct())
    }

    @Test
    fun presetAndOsPermissionsRefuseMedia() {
        // The preset is registered on the server before carol joins with it by name.
        server.presets["no-media"] = Preset("no-media", audio = "NOT_ALLOWED", video = "NOT_ALLOWED", screenshare = "NOT_ALLOWED")
        val meetingId = Meetings.newMeetingId(useHive = true)
        val carol = Meetings.joined(meetingId, "carol", preset = "no-media")
        assertFalse(carol.localUser.audioEnabled || carol.localUser.videoEnabled)
        // failure runs the call under runBlocking and casts the result to Result.Failure, so a
        // Success ends the test with a ClassCastException.
        assertEquals(SelfErrorCodes.Audio_Not_Allowed.code, failure { carol.localUser.selfController.enableAudio() }.code)
        assertEquals(SelfErrorCodes.Video_Not_Allowed.code, failure { carol.localUser.selfController.enableVideo() }.code)
        // With screen share NOT_ALLOWED, the request starts no capture activity and the server
        // holds no producers for carol.
        carol.localUser.enableScreenshare()
        assertEquals(emptyList<Intent>(), captureRequests())
        assertEquals(emptyList<String>(), server.producers(meetingId, "carol"))

        val alice = Meetings.joined(meetingId, "alice")
        alice.localUser.disableAudio()
        alice.localUser.disableVideo()
        // alice joins with the default preset and pauses both, so her producers become exactly
        // these two paused entries.
        val paused = setOf("audio:paused", "video:paused")
        await("mic and camera paused") { server.producers(meetingId, "alice").toSet() == paused }
        // The permissions are denied after joining, so the refusals that follow carry the
        // Not_Permitted codes rather than the preset's Not_Allowed ones.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertEquals(SelfErrorCodes.Audio_Not_Permitted.code, failure { alice.localUser.selfController.enableAudio() }.code)
        assertEquals(SelfErrorCodes.Video_Not_Permitted.code, failure { alice.localUser.selfController.enableVideo() }.code)
        // The refused calls left both producers paused.
        assertEquals(paused, server.producers(meetingId, "alice").toSet())
    }

    @Test
    fun screenShareOnTheRoomNodePath() = screenShare(useHive = false)

    @Test
    fun screenShareOnTheSocketServicePath() = screenShare(useHive = true)

    private fun screenShare(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        val events = mutableListOf<String>()
        alice.addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onScreenShareStarted() { events += "started" }
            override fun onScreenShareStopped() { events += "stopped" }
        })

        // A refused capture ends the request, so the next one asks again.
        alice.localUser.enableScreenshare()
        // single() requires exactly one capture intent. That intent builds the
        // ScreenCaptureActivity, and setup() runs it to resumed so it can start its own activity
        // for result.
        val refused = Robolectric.buildActivity(ScreenCaptureActivity::class.java, captureRequests().single()).setup().get()
        // The result goes back to the intent the capture activity itself started; RESULT_CANCELED
        // is the refusal.
        shadowOf(refused).receiveResult(shadowOf(refused).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        alice.localUser.enableScreenshare()
        // captureRequests() drained the first intent, so single() here proves that the second
        // enableScreenshare started exactly one new request.
        val capture = Robolectric.buildActivity(ScreenCaptureActivity::class.java, captureRequests().single()).setup().get()
        // RESULT_OK with an empty data Intent is enough for the share to start and a "screen"
        // producer to appear.
        shadowOf(capture).receiveResult(shadowOf(capture).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        await("alice's screen at bob") { "screen" in server.producers(meetingId, "alice") && bob.participants.screenshares.any { it.userId == "alice" } }
        assertTrue(alice.localUser.screenshareEnabled)
        // One screen share at a time: bob's attempt asks for no capture.
        bob.localUser.enableScreenshare()
        // The earlier calls drained the queue, so an empty list means bob's attempt started
        // nothing.
        assertEquals(emptyList<Intent>(), captureRequests())

        alice.localUser.disableScreenshare()
        await("alice's screen gone") { "screen" !in server.producers(meetingId, "alice") && bob.participants.screenshares.isEmpty() }
        assertFalse(alice.localUser.screenshareEnabled)
        await("alice told") { "stopped" in events }
        // distinct() ignores repeats; the first start must come before the first stop.
        assertEquals(listOf("started", "stopped"), events.distinct())
        bob.localUser.enableScreenshare()
        // With alice's share gone, bob's attempt starts exactly one capture request.
        assertEquals(1, captureRequests().size)
    }

    @Test
    fun switchesCameraAndAudioRoute() {
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Camera "0" faces front and camera "1" faces back; these are the only cameras registered.
        listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameraManager).addCamera(id, characteristics)
        }
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Three output devices are offered: earpiece, built-in speaker and HDMI.
        shadowOf(audioManager).setOutputDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_HDMI)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        val alice = Meetings.joined(Meetings.newMeetingId(useHive = true), "alice")
        val self = alice.localUser
        val changes = mutableListOf<DyteVideoDevice>()
        alice.addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onVideoDeviceChanged(videoDevice: DyteVideoDevice) { changes += videoDevice }
        })

        // The two cameras map to FRONT then REAR, and FRONT is the selected one at join.
        assertEquals(listOf(VideoDeviceType.FRONT, VideoDeviceType.REAR), self.getVideoDevices().map { it.type })
        assertEquals(VideoDeviceType.FRONT, self.selectedVideoDevice?.type)
        self.switchCamera()
        await("rear camera") { changes.isNotEmpty() }
        // Switching from the front camera gives one change event, for device "1" as REAR, and the
        // capturer then reads from that id.
        assertEquals(listOf(DyteVideoDevice("1", VideoDeviceType.REAR)), changes)
        assertEquals("1", (self.videoTrack!!.capturer as CameraVideoCaptureController).deviceId)
        assertEquals(VideoDeviceType.REAR, self.selectedVideoDevice?.type)

        val devices = self.getAudioDevices()
        // Only earpiece and speaker come back; the HDMI output is not listed.
        assertEquals(listOf(AudioDeviceType.EARPIECE, AudioDeviceType.SPEAKER), devices.map { it.type })
        self.setAudioDevice(devices[1])
        // Selecting the speaker turns speakerphone on, and selecting the earpiece turns it off
        // again.
        assertTrue(audioManager.isSpeakerphoneOn)
        self.setAudioDevice(devices[0])
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(devices[0], self.selectedAudioDevice)
    }

    @Test
    fun selfPreviewShowsTheCameraWhileItIsOn() {
        val alice = Meetings.joined(Meetings.newMeetingId(useHive = false), "alice")
        val preview = alice.localUser.selfPreview
        // selfPreview returns the same view on each access.
        assertSame(preview, alice.localUser.selfPreview)
        val renderer = preview.videoRenderer!!
        val camera = alice.localUser.videoTrack!!.capturer as CameraVideoCaptureController
        // The preview has to be attached to a resumed activity's window before its renderer counts
        // as shown.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(preview)
        await("preview laid out") { renderer.isShown }
        camera.captureFrame(VideoFrame(VideoFrame.I420Buffer(640, 480), 0, 1))
        // One captured frame reaches the renderer while the camera is on.
        assertEquals(1, renderer.framesReceived)

        alice.localUser.disableVideo()
        await("camera off") { !alice.localUser.videoEnabled }
        // A layout pass is requested after the camera goes off; the renderer is then expected to
        // stop being shown.
        preview.requestLayout()
        await("preview hidden") { !renderer.isShown }
    }

    @Test
    fun videoMiddlewaresChangeCameraFrames() {
        val alice = Meetings.joined(Meetings.newMeetingId(useHive = true), "alice")
        val track = alice.localUser.videoTrack!!
        val sent = mutableListOf<VideoFrame>()
        // The sink records what the track sends on, after any middleware.
        track.addSink(VideoSink { sent += it })
        val camera = track.capturer as CameraVideoCaptureController
        val frame = VideoFrame(VideoFrame.I420Buffer(640, 480), 0, 1)
        // rotated reuses the frame's buffer but changes the second constructor argument from 0 to
        // 90; the middleware returns it whatever frame it gets.
        val rotated = VideoFrame(frame.buffer, 90, 1)
        val middleware = object : DyteAndroidVideoMiddleware {
            override fun onVideoFrame(frame: VideoFrame) = rotated
        }

        alice.localUser.addVideoMiddleware(middleware)
        assertEquals(listOf(middleware), alice.localUser.getVideoMiddlewares())
        camera.captureFrame(frame)
        alice.localUser.removeVideoMiddleware(middleware)
        assertEquals(emptyList<DyteAndroidVideoMiddleware>(), alice.localUser.getVideoMiddlewares())
        camera.captureFrame(frame)
        // The first capture went through the middleware and became rotated; after removal, the
        // second capture passes unchanged, giving [rotated, frame].
        assertEquals(listOf(rotated, frame), sent)
    }

    @Test
    fun displayNameSetBeforeJoiningOnTheRoomNodePath() = displayName(useHive = false)

    @Test
    fun displayNameSetBeforeJoiningOnTheSocketServicePath() = displayName(useHive = true)

    private fun displayName(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val bob = Meetings.joined(meetingId, "bob")
        // alice is inited but not yet joined, so the name is set before joining, and bob must see
        // it once she joins.
        val alice = inited(Meetings.newClient(), Meetings.infoV2(meetingId, "alice"))
        alice.localUser.setDisplayName("Alice Liddell")
        await("name set") { alice.localUser.name == "Alice Liddell" }
        join(alice)
        await("bob sees the name") { bob.participants.joined.any { it.userId == "alice" && it.name == "Alice Liddell" } }
    }

    @Test
    fun joinsWithoutOsPermissionsUntilGranted() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity declares a camera and has no permissions granted, so joining goes ahead
        // without them.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val meetingId = Meetings.newMeetingId(useHive = false)
        // enableAudio and enableVideo are false in the meeting info.
        val info = DyteMeetingInfoV2(server.tokenV2(meetingId, "alice"), enableAudio = false, enableVideo = false, baseUrl = server.baseDomain)
        val alice = inited(DyteMobileClient(DyteAndroidPlatformUtilsProvider(activity)), info)
        val events = mutableListOf<String>()
        alice.addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onMeetingRoomJoinedWithoutCameraPermission() { events += "no camera" }
            override fun onMeetingRoomJoinedWithoutMicPermission() { events += "no mic" }
        })
        join(alice)
        // The wait is for exactly two events, and camera must be reported before mic.
        await("told of the missing permissions") { events.size == 2 }
        assertEquals(listOf("no camera", "no mic"), events)
        assertFalse(alice.localUser.isCameraPermissionGranted() || alice.localUser.isMicrophonePermissionGranted())

        // Granting on the application makes both checks true without rejoining, and enabling video
        // then produces "video" on the server.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertTrue(alice.localUser.isCameraPermissionGranted() && alice.localUser.isMicrophonePermissionGranted())
        alice.localUser.enableVideo()
        await("camera produced") { "video" in server.producers(meetingId, "alice") }
    }

    /** The screen-capture activities started since the last call. */
    private fun captureRequests(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.component?.className == ScreenCaptureActivity::class.java.name }.toList()

    /** Runs a SelfController call and returns the error it refused with. */
    private fun failure(call: suspend () -> Result<Unit, DyteError>): DyteError =
        (runBlocking { call() } as Result.Failure).value

    /** Inits [client] with [info] and waits for it. */
    private fun inited(client: DyteMobileClient, info: DyteMeetingInfoV2): DyteMobileClient {
        var done = false
        // The success callback sets done, which await polls; the error callback throws an
        // AssertionError that carries the init error message.
        client.init(info, { done = true }, { error: DyteError -> throw AssertionError("init failed: ${error.message}") })
        await("init") { done }
        return client
    }

    private fun join(client: DyteMobileClient) {
        var joined = false
        var failed = false
        client.joinRoom({ joined = true }, { failed = true })
        // check throws from inside the polled condition as soon as the failure callback has set
        // failed; otherwise the poll continues until joined is true.
        await("join") { check(!failed) { "join failed" }; joined }
    }
}
