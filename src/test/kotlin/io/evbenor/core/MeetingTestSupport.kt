package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import defaults.BuildKonfig
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.platform.DyteAndroidPlatformUtilsProvider
import meetingserver.MeetingServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.UUID

/**
 * Test support: clients made as an app makes them (an Activity, the Android provider,
 * DyteMobileClient), pointed at the backend stand-in; and waits that keep the main looper running.
 */
internal object Meetings {
    /**
     * One server for the whole test run, started on first use.
     */
    val server: MeetingServer by lazy { MeetingServer.start() }

    fun newMeetingId(useHive: Boolean, viewType: String = "GROUP_CALL"): String {
        // Eight hex characters of a random UUID, such as m-3f2a9c1b, so each test gets its own
        // meeting.
        val id = "m-" + UUID.randomUUID().toString().take(8)
        server.meeting(id).useHive = useHive
        server.meeting(id).viewType = viewType
        return id
    }

    /** The clients of the running test, which [leaveAll] ends. */
    private val clients = mutableListOf<DyteMobileClient>()

    /** A client as an app makes it, with camera and microphone granted. */
    fun newClient(): DyteMobileClient {
        // setup() drives the Activity through create, start and resume before the client gets it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Granted on the shadow application, so the client's permission checks pass without a
        // prompt.
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Kept so leaveAll can end it.
        return DyteMobileClient(DyteAndroidPlatformUtilsProvider(activity)).also { clients += it }
    }

    /** Leaves and releases the running test's clients, so none keeps running into the next test. */
    fun leaveAll() {
        var left = 0
        // Success and failure both count, so a client that never joined still reports back.
        clients.forEach { it.leaveRoom({ left++ }, { _: DyteError -> left++ }) }
        // A client that never answers must not fail teardown; runCatching swallows the timeout
        // after 10 seconds.
        runCatching { await("clients leave", 10_000) { left == clients.size } }
        // Released whether or not it left.
        clients.forEach { it.release() }
        clients.clear()
        // The logs host is not served here, so DyteLogger's queue only grows, and past 500 entries
        // every new log retries the upload on a live client's thread: each test starts it empty.
        (DyteLogger::class.java.getDeclaredField("logs").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    fun infoV2(meetingId: String, participantId: String, preset: String = "participant") =
        DyteMeetingInfoV2(server.tokenV2(meetingId, participantId, participantId, preset), baseUrl = server.baseDomain)

    /**
     * v1 passes the meeting id as the room name, since a v1 token carries no meeting id.
     */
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
        var joinFailed = false
        // A failure only marks the flag: thrown on the main looper it would stop the looper, and a
        // media rejoin (as joining the stage starts) may still fail once the client has left.
        client.joinRoom({ joinedRoom = true }, { joinFailed = true })
        // check throws out of await on the test thread, not from a callback on the looper.
        await("join of $participantId") { check(!joinFailed) { "join of $participantId failed" }; joinedRoom }
        return client
    }
}

/** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
internal fun await(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    // Wall-clock deadline; the condition is checked at least once, after idling, even with a zero
    // timeout.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Drains the main looper's queued tasks so work posted to it runs before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        // Leaves background threads time between checks; a wait can pass its deadline by one 20 ms
        // sleep plus idling.
        Thread.sleep(20)
    }
}

/**
 * The real stdout, saved before any capture replaces it, so restoreLog can put it back.
 */
private val stdout: PrintStream = System.out

/** BuildKonfig.debuggable has a private setter: the tests flip it by reflection. */
private fun setDebuggable(on: Boolean) =
    BuildKonfig::class.java.getDeclaredField("debuggable").apply { isAccessible = true }.setBoolean(BuildKonfig, on)

/**
 * Refusals the controllers only log: DyteLogger echoes its lines to stdout when debuggable, so this
 * turns that on and keeps a copy of stdout to look into, until [restoreLog].
 */
internal fun captureLog(): ByteArrayOutputStream {
    val copy = ByteArrayOutputStream()
    // Must be on before the controllers log, or their lines never reach stdout.
    setDebuggable(true)
    System.setOut(PrintStream(object : OutputStream() {
        // Each byte goes both to the copy and to the real stdout, so test output still shows it.
        override fun write(b: Int) { copy.write(b); stdout.write(b) }
    }, true))
    return copy
}

internal fun restoreLog() {
    // Leaving debuggable on would echo every later test's logs.
    setDebuggable(false)
    System.setOut(stdout)
}
