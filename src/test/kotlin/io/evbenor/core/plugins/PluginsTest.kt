/*
 * Drives two or more clients through plugin flows, each run against both the room node and the
 * socket service via the useHive flag. The flows cover listing, activation and deactivation seen
 * by peers, data sent to and posted from the plugin's WebView page, file upload, and listener
 * events. The WebView shadow lets the test read the last script the page was given. Reflection on
 * the page's JavaScript bridge object lets the test play the page's side. Clients from Meetings
 * are left after every test so rooms do not carry over.
 */
package io.evbenor.core.plugins

import android.webkit.WebView
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.Meetings
import io.evbenor.core.Result
import io.evbenor.core.await
import io.evbenor.core.captureLog
import io.evbenor.core.restoreLog
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.platform.DytePluginFile
import io.evbenor.core.plugins.socketservice.PluginsSocketEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PluginsTest {
    @After
    fun leaveClients() = Meetings.leaveAll()

    /**
     * first throws if no plugin with that id is listed, which fails the test at once rather than
     * later on a null.
     */
    private fun DyteMobileClient.plugin(id: String) = plugins.getAll().first { it.id == id }

    /**
     * Only plugin ids are compared, so assertions ignore the rest of each plugin object.
     */
    private fun DyteMobileClient.activeIds() = plugins.getActive().map { it.id }

    /** The scripts the page got so far. */
    private fun WebView.scripts(): String = shadowOf(this).lastEvaluatedJavascript.orEmpty()

    /** Every plugin the stand-in lists, with its page URL and preset config; the active one after join. */
    private fun allAndActive(useHive: Boolean) {
        // Alice activates before Bob joins, so Bob must learn of the active plugin from the
        // join-time state rather than a live event.
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice", preset = "host")
        alice.plugin("whiteboard").activate()
        // Alice waits until she sees the plugin active herself, so it is in the room before Bob
        // joins.
        await("the active plugin") { alice.activeIds() == listOf("whiteboard") }
        val bob = Meetings.joined(meetingId, "bob")
        // The list keeps the server's order, whiteboard first, which the refusals test relies on
        // when it re-inserts whiteboard at index 0.
        assertEquals(listOf("whiteboard", "notes"), bob.plugins.getAll().map { it.id })
        val whiteboard = bob.plugin("whiteboard")
        // Bob has no preset given and gets VIEW_ONLY, while host Alice gets FULL_ACCESS on the
        // next line: the config follows each client's preset.
        assertEquals(listOf("Whiteboard", "VIEW_ONLY", true), listOf(whiteboard.name, whiteboard.config.accessControl, whiteboard.staggered))
        assertEquals("FULL_ACCESS", alice.plugin("whiteboard").config.accessControl)
        await("the active plugin after join") { bob.activeIds() == listOf("whiteboard") }
        assertEquals(alice.localUser.id, bob.plugin("whiteboard").getEnabledBy())
        // The URL the plugin's WebView last loaded shows which page and auth the plugin uses.
        val url = shadowOf(whiteboard.getPluginView()).lastLoadedUrl
        // The URL is the assertion message, so a failure prints what was actually loaded.
        assertTrue(url, url.startsWith("${Meetings.server.apiBaseUrl}/plugins/whiteboard?auth="))
    }

    @Test fun allAndActiveOnTheRoomNode() = allAndActive(useHive = false)

    @Test fun allAndActiveOnTheSocketService() = allAndActive(useHive = true)

    /**
     * One client activates and deactivates a plugin; the other sees it active, by whom, then not. A
     * second activate of the active plugin changes nothing. A data-update listener that removes
     * itself when told of the plugins does not make the next one miss the update.
     */
    private fun activateAndDeactivate(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        val updates = ArrayList<List<String>>()
        // This listener removes itself while the plugin update is being delivered to it, during
        // dispatch.
        bob.addDataUpdateListener(object : DyteDataUpdateListener {
            override fun onPluginsUpdates(plugins: List<DytePlugin>) { bob.removeDataUpdateListener(this) }
        })
        // Added second, this listener must still get the same update even though the first one
        // removed itself during dispatch.
        bob.addDataUpdateListener(object : DyteDataUpdateListener {
            override fun onPluginsUpdates(plugins: List<DytePlugin>) { updates += plugins.map { it.id } }
        })
        alice.plugin("notes").activate()
        // updates must be exactly one list holding notes, so a missed update and a repeated update
        // both fail.
        await("notes active for bob") { bob.activeIds() == listOf("notes") && updates == listOf(listOf("notes")) }
        assertEquals(listOf(true, alice.localUser.id), listOf(bob.plugin("notes").isActive(), bob.plugin("notes").getEnabledBy()))
        await("notes active for alice") { alice.activeIds() == listOf("notes") }
        // A second activate of the already active plugin; the deactivate right after must still
        // leave no plugin active for either client.
        alice.plugin("notes").activate()
        alice.plugin("notes").deactivate()
        await("notes inactive for bob") { bob.activeIds().isEmpty() }
        // After deactivation enabledBy goes back to null, not to the last user who enabled it.
        assertEquals(listOf(false, null), listOf(bob.plugin("notes").isActive(), bob.plugin("notes").getEnabledBy()))
        await("notes inactive for alice") { alice.activeIds().isEmpty() }
    }

    @Test fun activateAndDeactivateOnTheRoomNode() = activateAndDeactivate(useHive = false)

    @Test fun activateAndDeactivateOnTheSocketService() = activateAndDeactivate(useHive = true)

    /** What the page of [view] posts to the app through the JavaScript object the view added. */
    private fun post(view: WebView, message: String) = bridgeCall(view, "postMessage", message)

    private fun bridgeCall(view: WebView, method: String, vararg args: String) {
        val bridge = shadowOf(view).getJavascriptInterface("PluginBridge")
        bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /**
     * sendData reaches the page; what the page posts goes through the room to the other client's
     * page, and on the socket service local requests (room name, initiator) are answered with their
     * type and uuid.
     */
    private fun sendDataAndPageMessages(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        alice.plugin("notes").activate()
        // Both clients must see notes active before page messages are tried, or the relay would
        // have no active plugin.
        await("notes active") { alice.activeIds() == listOf("notes") && bob.activeIds() == listOf("notes") }
        val aliceView = alice.plugin("notes").getPluginView()
        val bobView = bob.plugin("notes").getPluginView()
        alice.plugin("notes").sendData("score", mapOf("points" to 3, "by" to listOf("a")))
        await("the data on the page") {
            // The map passed to sendData is serialized to JSON and wrapped as type 8 with
            // eventName and data, inside a postMessage call to the page.
            aliceView.scripts() == """window.postMessage({"type":8,"payload":{"eventName":"score","data":{"points":3,"by":["a"]}}}, '*');"""
        }
        if (useHive) {
            val toRoom = PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id
            post(aliceView, """{"type":$toRoom,"uuid":"u1","payload":{"stroke":1}}""")
            // On the relay the event arrives with its uuid set to null and its payload nested
            // under data.
            await("the event on bob's page") { """{"type":$toRoom,"uuid":null,"payload":{"data":{"stroke":1}}}""" in bobView.scripts() }
            post(aliceView, """{"type":${LocalPluginEvent.GET_ROOM_NAME.id},"uuid":"u2"}""")
            // The room-name reply echoes the request's uuid u2, carries type 3, and gives the
            // meeting id as roomName.
            await("the room name") { """{"type":3,"uuid":"u2","payload":{"roomName":"$meetingId"}}""" in aliceView.scripts() }
            post(bobView, """{"type":${LocalPluginEvent.GET_PLUGIN_INITIATOR.id},"uuid":"u3"}""")
            // Bob asks, yet enabledBy names Alice, who activated the plugin.
            await("who enabled it") { """{"type":1,"uuid":"u3","payload":{"enabledBy":"${alice.localUser.id}"}}""" in bobView.scripts() }
        } else {
            // The room node uses the string type PLUGIN_DATA; Bob's page gets it wrapped with the
            // plugin id notes and the original payload.
            post(aliceView, """{"type":"PLUGIN_DATA","payload":{"stroke":1}}""")
            await("the data on bob's page") {
                """{"type":"PLUGIN_DATA","payload":{"id":"notes","payload":{"stroke":1}}}""" in bobView.scripts()
            }
        }
    }

    @Test fun sendDataAndPageMessagesOnTheRoomNode() = sendDataAndPageMessages(useHive = false)

    @Test fun sendDataAndPageMessagesOnTheSocketService() = sendDataAndPageMessages(useHive = true)

    /** A file the app uploads reaches the plugin's page, its bytes in Base64. */
    @Test
    fun uploadFile() {
        val alice = Meetings.joined(Meetings.newMeetingId(useHive = true), "alice")
        val view = alice.plugin("whiteboard").getPluginView()
        // The content is the Base64 of the two bytes of "hi", which is the aGk= the page must
        // receive.
        alice.plugin("whiteboard").uploadFile(DytePluginFile("a.txt", "hi".toByteArray(), "text/plain"))
        await("the file on the page") {
            view.scripts() == """window.postMessage({"type":"fileUpload","name":"a.txt","mimeType":"text/plain","content":"aGk="}, '*');"""
        }
    }

    /**
     * The plugin listener hears the other client's activation, its own page's file request and (on
     * the socket service) custom event, then the deactivation.
     */
    private fun events(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val events = ArrayList<String>()
        // Each callback appends a tagged string, so the final list shows both the order and the
        // count of events.
        alice.addPluginEventsListener(object : DytePluginEventsListener {
            override fun onPluginActivated(plugin: DytePlugin) { events += "activated:${plugin.id}" }
            override fun onPluginDeactivated(plugin: DytePlugin) { events += "deactivated:${plugin.id}" }
            override fun onPluginMessage(plugin: DytePlugin, eventName: String, data: Any?) { events += "message:${plugin.id}:$eventName:$data" }
            override fun onPluginFileRequest(plugin: DytePlugin) { events += "file:${plugin.id}" }
        })
        // Bob joins after Alice's listener is in place, so Bob's activation is heard as a live
        // event.
        val bob = Meetings.joined(meetingId, "bob")
        bob.plugin("notes").activate()
        await("the activation") { events.size == 1 }
        val view = alice.plugin("notes").getPluginView()
        // requestFile takes no arguments, so bridgeCall passes none.
        bridgeCall(view, "requestFile")
        await("the file request") { events.size == 2 }
        if (useHive) {
            post(view, """{"type":${LocalPluginEvent.CUSTOM_PLUGIN_EVENT_TO_PARENT.id},"payload":{"eventName":"ping","data":{"n":1}}}""")
            await("the custom event") { events.size == 3 }
        }
        bob.plugin("notes").deactivate()
        await("the deactivation") { "deactivated:notes" in events }
        // The custom event's data reaches the listener in map form, whose string form reads {n=1};
        // the room node run sends no such event.
        val message = if (useHive) listOf("message:notes:ping:{n=1}") else emptyList()
        assertEquals(listOf("activated:notes", "file:notes") + message + "deactivated:notes", events)
    }

    @Test fun eventsOnTheRoomNode() = events(useHive = false)

    @Test fun eventsOnTheSocketService() = events(useHive = true)

    /**
     * The restricted preset may neither start nor close a plugin: both are refused before anything
     * is sent, so the host's plugin stays as the host made it. The room node's refusals (a plugin
     * it no longer lists, closing one that isn't active) are failures. A v1 meeting has no plugins.
     */
    @Test
    fun refusals() {
        val meetingId = Meetings.newMeetingId(useHive = false)
        val alice = Meetings.joined(meetingId, "alice", preset = "host")
        val rex = Meetings.joined(meetingId, "rex", preset = "restricted")
        // Refusals are seen only through the log, so it is captured and restored in finally even
        // when an await fails.
        val log = captureLog()
        try {
            rex.plugin("notes").activate()
            await("the activate refusal") { "error DytePlugin::activatePlugin::failure permission denied" in log.toString() }
            alice.plugin("notes").activate()
            await("the host's plugin") { rex.activeIds() == listOf("notes") }
            assertEquals(alice.localUser.id, rex.plugin("notes").getEnabledBy())
            rex.plugin("notes").deactivate()
            await("the deactivate refusal") { "error DytePlugin::deactivatePlugin::failure permission denied" in log.toString() }
            // Rex's refused deactivate left the plugin active on both clients.
            assertEquals(listOf(listOf("notes"), listOf("notes")), listOf(alice.activeIds(), rex.activeIds()))
            // The controller is called directly here to get its Result, which the plugin methods
            // do not return.
            val controller = alice.plugins.pluginsController
            val whiteboard = Meetings.server.plugins.first { it.id == "whiteboard" }
            Meetings.server.plugins.remove(whiteboard)
            // Whiteboard is put back at index 0 in finally, restoring the server's order even if
            // activatePlugin throws.
            val added = try { runBlocking { controller.activatePlugin("whiteboard", true) } } finally { Meetings.server.plugins.add(0, whiteboard) }
            assertTrue(added is Result.Failure)
            // Whiteboard was never activated, so closing it is a failure.
            assertTrue(runBlocking { controller.deactivatePlugin("whiteboard") } is Result.Failure)
        } finally {
            restoreLog()
        }
        // Checked outside the try, after the log is restored: a v1 client lists no plugins at all.
        assertEquals(emptyList<DytePlugin>(), Meetings.joined(Meetings.newMeetingId(useHive = false), "vic", v1 = true).plugins.getAll())
    }
}
