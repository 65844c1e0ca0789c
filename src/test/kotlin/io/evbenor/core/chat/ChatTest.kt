/*
 * Tests the chat API of two or more clients against the test meeting server, running most
 * scenarios on both the room-node and the socket-service path. It covers room and private texts,
 * image and file uploads by path and by content Uri, history and pages, refusals by preset, and
 * chat channels. ChatRecorder and ChannelRecorder record what each client hears, await polls until
 * an expected state holds, and sendNow runs suspend sends with runBlocking. Files are written to
 * temporary directories, and FilesProvider and uriOf serve them through content Uris so that the
 * Uri overloads can be called.
 */
package io.evbenor.core.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.evbenor.core.ChatErrorCodes
import io.evbenor.core.DyteError
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.Meetings
import io.evbenor.core.Meetings.server
import io.evbenor.core.Result
import io.evbenor.core.await
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.ChatChannelUpdateParams
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.models.DyteParticipant
import kotlinx.coroutines.runBlocking
import meetingserver.ChatEntry
import meetingserver.Preset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatTest {
    @After
    fun leaveClients() = Meetings.leaveAll()

    /**
     * A few fixed bytes used as image content; every downloaded image is compared with them byte
     * for byte.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)

    @Before
    fun setUp() {
        // Registers FilesProvider under AUTHORITY before each test so content Uris resolve to a
        // name, size and type. The two extension mappings give the MIME types that getType reports
        // for .png and .txt.
        Robolectric.setupContentProvider(FilesProvider::class.java, AUTHORITY)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
    }

    @Test fun textToRoomAndPeersOnTheRoomNode() = textToRoomAndPeers(useHive = false)

    @Test fun textToRoomAndPeersOnTheSocketService() = textToRoomAndPeers(useHive = true)

    private fun textToRoomAndPeers(useHive: Boolean) {
        val (alice, bob) = twoClients(useHive)
        val aliceHeard = listen(alice)
        val bobHeard = listen(bob)
        // The minute is read both before and after sending, so a message sent across a minute
        // boundary still matches one of the two readings.
        val before = clock()
        alice.chat.sendTextMessage("hello room")
        // The sender hears its own room message too, so each client's list must be exactly that
        // one text.
        await("the room message on both clients") { aliceHeard.texts() == listOf("hello room") && bobHeard.texts() == listOf("hello room") }
        // single() fails if the receiver got any other new message.
        val received = bobHeard.new.single() as DyteTextMessage
        assertEquals(alice.localUser.userId, received.userId)
        assertTrue(received.time, received.time in setOf(before, clock()))
        assertEquals(listOf("hello room"), bob.chat.getMessages().map { (it as DyteTextMessage).message })
        // The last onChatUpdates list must equal getMessages, which shows that updates carry the
        // full message list.
        assertEquals(bob.chat.getMessages(), bobHeard.updates.last())

        // Private sends take peer ids, not user ids, so the receiver's peer id is looked up by
        // userId among the sender's joined participants.
        val bobPeerId = alice.participants.joined.first { it.userId == "bob" }.id
        val private = sendNow { alice.chat.chatController.sendMessageToPeers("just you", listOf(bobPeerId)) }
        // Only the socket-service path delivers private messages; the room node returns
        // Chat_Not_Supported.
        if (useHive) {
            assertTrue(private is Result.Success)
            // The sender also ends with two texts, because it hears its own private message.
            await("the private message") { bobHeard.texts() == listOf("hello room", "just you") && aliceHeard.texts().size == 2 }
        } else {
            assertEquals(ChatErrorCodes.Chat_Not_Supported.code, ((private as Result.Failure).value).code)
        }
    }

    @Test fun imagesAndFilesOnTheRoomNode() = imagesAndFiles(useHive = false)

    @Test fun imagesAndFilesOnTheSocketService() = imagesAndFiles(useHive = true)

    private fun imagesAndFiles(useHive: Boolean) {
        val (alice, bob) = twoClients(useHive)
        val bobHeard = listen(bob)
        val image = tempFile("pic.png", png)
        val notes = tempFile("notes.txt", "meeting notes".toByteArray())
        val minutes = tempFile("minutes.txt", "minutes".toByteArray())
        // Each upload API is called once with a path and once with a content Uri.
        alice.chat.sendImageMessage(image.absolutePath)
        alice.chat.sendImageMessage(uriOf(image))
        alice.chat.sendFileMessage(notes.absolutePath)
        alice.chat.sendFileMessage(uriOf(minutes))
        // Uploads suspend the sends, so the messages may come in any order.
        await("four messages at bob") { bobHeard.new.size == 4 }
        // Each image link is downloaded and must hold exactly the bytes that were sent.
        val images = bobHeard.new.filterIsInstance<DyteImageMessage>()
        assertEquals(2, images.size)
        images.forEach { assertTrue(png.contentEquals(URL(it.link).readBytes())) }
        // Files are matched by name because their arrival order is not fixed; the size and the
        // downloaded text must both match the source file.
        val files = bobHeard.new.filterIsInstance<DyteFileMessage>().associateBy { it.name }
        listOf(notes, minutes).forEach { sent ->
            val file = files.getValue(sent.name)
            assertEquals(sent.length(), file.size)
            assertEquals(sent.readText(), URL(file.link).readText())
        }
        if (!useHive) {
            // The room node has no private chat: the upload succeeds, the send is refused.
            val bobPeerId = alice.participants.joined.first { it.userId == "bob" }.id
            // On this path an image to peers is refused with Chat_Files_Not_Supported, and a file
            // to peers with Chat_Not_Supported.
            assertEquals(ChatErrorCodes.Chat_Files_Not_Supported.code, failureCode(sendNow { alice.chat.chatController.sendImageMessageToPeers(image.absolutePath, listOf(bobPeerId)) }))
            assertEquals(ChatErrorCodes.Chat_Not_Supported.code, failureCode(sendNow { alice.chat.chatController.sendFileMessageToPeers(notes.absolutePath, listOf(bobPeerId)) }))
        }
    }

    @Test fun historyAndPagesOnTheRoomNode() = historyAndPages(useHive = false)

    @Test fun historyAndPagesOnTheSocketService() = historyAndPages(useHive = true)

    /** A late joiner loads the history; pages come from the socket service (the room node has none). */
    private fun historyAndPages(useHive: Boolean) {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val aliceHeard = listen(alice)
        listOf("one", "two", "three").forEach { alice.chat.sendTextMessage(it) }
        // Waits for the three echoes so that all three messages are stored before the late joiner
        // arrives.
        await("alice's echoes") { aliceHeard.new.size == 3 }
        val bob = Meetings.newClient()
        lateinit var bobHeard: ChatRecorder
        // The listener is added between init and join, so the history delivered on join is
        // recorded.
        join(bob, meetingId, "bob") { bobHeard = listen(bob) }
        await("bob's history") { bobHeard.updates.lastOrNull()?.size == 3 }
        assertEquals(listOf("one", "two", "three"), bob.chat.getMessages().map { (it as DyteTextMessage).message })

        if (useHive) {
            // The oldest message is of a type the client doesn't know: its page keeps the others.
            synchronized(server.state.lock) { server.state.room(meetingId).messages.add(0, ChatEntry(7, "?", "alice", "alice", System.currentTimeMillis() / 1000)) }
        }
        // The timestamp lies a minute ahead, so every message counts as older. With reversed pages
        // of size 2, offset 0 gives three and two with next true. Offset 2 covers one and the
        // unknown entry, and the page keeps only one, with next false.
        val first = page(bob, System.currentTimeMillis() + 60_000, size = 2, offset = 0)
        val second = page(bob, System.currentTimeMillis() + 60_000, size = 2, offset = 2)
        if (useHive) {
            assertEquals(listOf("three", "two"), first.messages.map { (it as DyteTextMessage).message })
            assertTrue(first.next)
            assertEquals(listOf("one"), second.messages.map { (it as DyteTextMessage).message })
            assertFalse(second.next)
        } else {
            // The room node answers every page with no messages and next false.
            assertEquals(GetMessagesResult(emptyList(), false), first)
        }
    }

    /**
     * Casts to Failure, so a success makes the cast throw and the test fail.
     */
    private fun failureCode(result: Result<Unit, DyteError>) = (result as Result.Failure).value.code

    /** Refusals: a preset that may not chat (text, images, files; to the room and to peers), and an empty text. */
    @Test
    fun refusals() {
        val meetingId = Meetings.newMeetingId(useHive = true)
        val eve = Meetings.joined(meetingId, "eve", preset = "restricted")
        val controller = eve.chat.chatController
        val image = tempFile("pic.png", png).absolutePath
        // Each refusal comes back as a Result.Failure, whether the peer list is empty or not.
        assertEquals(ChatErrorCodes.Chat_Not_Supported.code, failureCode(sendNow { controller.sendMessageToPeers("hi", emptyList()) }))
        assertEquals(ChatErrorCodes.Chat_Not_Supported.code, failureCode(sendNow { controller.sendMessageToPeers("hi", listOf("x")) }))
        assertEquals(ChatErrorCodes.Chat_Files_Not_Supported.code, failureCode(sendNow { controller.sendImageMessageToPeers(image, emptyList()) }))
        assertEquals(ChatErrorCodes.Chat_Files_Not_Supported.code, failureCode(sendNow { controller.sendFileMessageToPeers(image, listOf("x")) }))
        // The Uri overload throws UnsupportedOperationException instead of returning a failure.
        val byUri = runCatching { sendNow { controller.sendFileMessageToPeers(uriOf(File(image)), emptyList()) } }
        assertTrue(byUri.exceptionOrNull() is UnsupportedOperationException)

        // A preset that is allowed to chat still gets an exception with this message for an empty
        // text.
        val alice = Meetings.joined(meetingId, "alice")
        val empty = runCatching { sendNow { alice.chat.chatController.sendMessageToPeers("", emptyList()) } }
        assertEquals("message can not be empty", empty.exceptionOrNull()?.message)
    }

    @Test fun channelsOnTheRoomNode() = channels(useHive = false)

    @Test fun channelsOnTheSocketService() = channels(useHive = true)

    /**
     * CHAT meetings: create, load on join, update (bob may update private channels only, so he may
     * not make one public), members, messages to a channel, channel events.
     */
    private fun channels(useHive: Boolean) {
        // Channels are tested only in meetings with the CHAT view type.
        val meetingId = Meetings.newMeetingId(useHive, viewType = "CHAT")
        val alice = Meetings.joined(meetingId, "alice")
        val aliceChannels = ChannelRecorder().also { alice.addChatChannelEventsListener(it) }
        // The name is given with surrounding spaces and must come back trimmed, and the creator is
        // added to the listed members.
        val created = callback<ChatChannel> { alice.chat.createChannel(" team ", listOf("bob"), null, ChatChannel.ChannelVisibility.PRIVATE, false, it) }
        assertEquals("team", created.displayName)
        assertEquals(setOf("alice", "bob"), created.memberIds.toSet())
        await("the create event") { aliceChannels.created.size == 1 }

        val bob = Meetings.newClient()
        val bobChannels = ChannelRecorder().also { bob.addChatChannelEventsListener(it) }
        // This preset is added to the server before bob joins, and its channelPermission limits
        // him to private channels.
        server.presets["private-channels"] = Preset("private-channels", channelPermission = "PRIVATE")
        join(bob, meetingId, "bob", preset = "private-channels")
        // Channels load on join, and the last loaded list must hold only the channel created
        // earlier.
        await("bob's channels") { bobChannels.loaded.lastOrNull()?.map { it.id } == listOf(created.id) }
        assertEquals(listOf(created.id), bob.chat.getChannels().map { it.id })

        // Renaming is allowed because the channel is private.
        val renamed = callback<ChatChannel> { bob.chat.updateChannel(created.id, ChatChannelUpdateParams(displayName = "crew"), it) }
        assertEquals("crew", renamed.displayName)
        // Making the channel public is refused, and the callback's error string carries the
        // reason.
        assertEquals("Not allowed to update public channel", callbackError<ChatChannel> { bob.chat.updateChannel(created.id, ChatChannelUpdateParams(visibility = ChatChannel.ChannelVisibility.PUBLIC), it) })
        await("the update event at alice") { alice.chat.getChannels().single().displayName == "crew" }
        assertEquals(setOf("alice", "bob"), callback<List<DyteParticipant>> { alice.chat.getChannelMembers(created.id, it) }.map { it.id }.toSet())

        alice.chat.sendTextMessageToChannel(created.id, "in the channel")
        alice.chat.sendImageMessageToChannel(created.id, uriOf(tempFile("pic.png", png)))
        alice.chat.sendFileMessageToChannel(created.id, uriOf(tempFile("notes.txt", "notes".toByteArray())))
        // Uploads may reorder the three sends, so the messages are found by type rather than by
        // position.
        await("three channel messages at bob") { bobChannels.messages.size == 3 }
        val text = bobChannels.messages.filterIsInstance<DyteTextMessage>().single()
        assertEquals("in the channel", text.message)
        assertTrue(png.contentEquals(URL(bobChannels.messages.filterIsInstance<DyteImageMessage>().single().link).readBytes()))
        assertEquals("notes.txt", bobChannels.messages.filterIsInstance<DyteFileMessage>().single().name)
        assertEquals(created.id, text.channelId)
        // All three channel messages count as unread for the receiver.
        assertEquals(3L, bob.chat.getChannels().single().unreadMessageCount)
        assertTrue("channel messages stay out of the room chat", bob.chat.getMessages().isEmpty())

        // The restricted preset may not create a channel, even an empty public one.
        val eve = Meetings.joined(meetingId, "eve", preset = "restricted")
        assertEquals("Not allowed to create channel", callbackError<ChatChannel> { eve.chat.createChannel("x", emptyList(), null, ChatChannel.ChannelVisibility.PUBLIC, false, it) })
    }

    // Helpers of this class

    private class ChatRecorder : DyteChatEventsListener {
        val new = ArrayList<DyteChatMessage>()
        /**
         * Each entry is a copy of one onChatUpdates list, so later changes to the list that was
         * passed in do not alter what was recorded.
         */
        val updates = ArrayList<List<DyteChatMessage>>()

        override fun onNewChatMessage(message: DyteChatMessage) { new.add(message) }

        override fun onChatUpdates(messages: List<DyteChatMessage>) { updates.add(messages.toList()) }

        fun texts() = new.map { (it as DyteTextMessage).message }
    }

    private class ChannelRecorder : DyteChatChannelEventsListener {
        val loaded = ArrayList<List<ChatChannel>>()
        val created = ArrayList<ChatChannel>()
        val messages = ArrayList<DyteChatMessage>()

        override fun onChatChannelsLoaded(chatChannels: List<ChatChannel>) { loaded.add(chatChannels.toList()) }

        override fun onChatChannelCreated(chatChannel: ChatChannel, chatChannels: List<ChatChannel>) { created.add(chatChannel) }

        override fun onNewChatChannelMessage(chatChannel: ChatChannel, message: DyteChatMessage, chatChannels: List<ChatChannel>) { messages.add(message) }
    }

    /** Names, sizes and types of files by path under [AUTHORITY]; [uriOf] registers their content. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                // Returns one row with the name and size of the file whose path is the Uri's path.
                File(uri.path!!).let { addRow(arrayOf<Any>(it.name, it.length())) }
            }

        /**
         * The type comes from the file's extension, through the mappings added in setUp.
         */
        override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(uri.path!!).extension)

        /**
         * The provider is read-only: inserts return null and deletes and updates change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun twoClients(useHive: Boolean): Pair<DyteMobileClient, DyteMobileClient> {
        val meetingId = Meetings.newMeetingId(useHive)
        val alice = Meetings.joined(meetingId, "alice")
        val bob = Meetings.joined(meetingId, "bob")
        // Waits until the first client lists the second, because joined returning does not mean
        // the other peer is visible yet.
        await("each sees the other") { alice.participants.joined.any { it.userId == "bob" } }
        return alice to bob
    }

    /** Inits and joins [client], running [beforeJoin] in between (chat listeners can be added once inited). */
    private fun join(client: DyteMobileClient, meetingId: String, participantId: String, preset: String = "participant", beforeJoin: () -> Unit = {}) {
        var joined = false
        // init's success callback runs beforeJoin and then starts the join; failures are ignored,
        // so they surface only as a timeout.
        client.init(Meetings.infoV2(meetingId, participantId, preset), { beforeJoin(); client.joinRoom({ joined = true }, {}) }, { _: DyteError -> })
        await("join of $participantId") { joined }
    }

    private fun listen(client: DyteMobileClient) = ChatRecorder().also { client.addChatEventsListener(it) }

    private fun page(client: DyteMobileClient, timestamp: Long, size: Int, offset: Int): GetMessagesResult =
        callback { client.chat.getMessages(timestamp, size, offset, reversed = true, onResult = it) }

    /**
     * Turns an API with a (value, error) callback into a blocking call: it waits for the callback,
     * then returns the value or fails with the error.
     */
    private fun <T> callback(call: ((T?, String?) -> Unit) -> Unit): T {
        var result: Pair<T?, String?>? = null
        call { value, error -> result = value to error }
        await("the callback") { result != null }
        return result!!.first ?: throw AssertionError("failed: ${result!!.second}")
    }

    /**
     * Returns the error string, or null when the call succeeded.
     */
    private fun <T> callbackError(call: ((T?, String?) -> Unit) -> Unit): String? {
        var result: Pair<T?, String?>? = null
        call { value, error -> result = value to error }
        await("the callback") { result != null }
        return result!!.second
    }

    /**
     * Runs the suspend call on the test thread and returns its result or rethrows its exception.
     */
    private fun <T> sendNow(send: suspend () -> T): T = runBlocking { send() }

    /**
     * Minute precision in HH:mm, the form that received.time is compared with.
     */
    private fun clock() = SimpleDateFormat("HH:mm").format(Date())

    private fun tempFile(name: String, content: ByteArray) =
        File(createTempDirectory(), name).apply { writeBytes(content) }

    private fun createTempDirectory() = kotlin.io.path.createTempDirectory("chat").toFile()

    /** A content Uri of [file]; its bytes are served by the resolver (closing a provider's file descriptor needs java.io opened). */
    private fun uriOf(file: File): Uri = Uri.parse("content://$AUTHORITY${file.absolutePath}").also {
        // Registers the file's input stream with the shadow resolver, so opening the Uri reads the
        // file's bytes.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
    }

    private companion object {
        /**
         * The same authority names the provider registered in setUp and the Uris built by uriOf.
         */
        const val AUTHORITY = "io.evbenor.core.chat.test.files"
    }
}
