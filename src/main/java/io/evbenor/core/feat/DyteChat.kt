/*
 * Exposes chat to app code by forwarding each call to a chat controller and, for channel features,
 * to an optional channel controller. The plain message and channel lists block the caller until
 * the controller answers, while sends and channel operations are handed to launchSerially. Channel
 * operations need the channel controller: when it is null, the callback methods report an error
 * string and the channel send methods do nothing. Callback methods reply with a pair, either the
 * value with a null error or a null value with the failure message, delivered on the main
 * dispatcher.
 */
package io.evbenor.core.feat

import android.net.Uri
import io.evbenor.core.Result
import io.evbenor.core.SerialLauncher
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.channel.ChatChannelController
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.ChatChannelUpdateParams
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.models.DyteParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The channel methods treat a null chatChannelController as a meeting not of type CHAT, so a
 * controller passed as null turns off every channel feature of this object.
 */
class DyteChat internal constructor(
    internal val chatController: BaseChatController,
    internal val chatChannelController: ChatChannelController?,
    private val serialScope: CoroutineScope,
) : PublicAPIEmitter<DyteChatEventsListener>() {

    /**
     * Satisfies the emitter that PublicAPIEmitter requires with the same chat controller that
     * serves the message calls, so one object backs both.
     */
    override val eventEmitter: BaseChatController = chatController

    /** Runs the public calls one after another, in the order they were made. */
    private val launchSerially = SerialLauncher(serialScope)

    /**
     * Returns chat messages sent to and from the local peer as a List
     */
    public fun getMessages(): List<DyteChatMessage> {
        // Blocks the calling thread until the controller returns, running the call inside the
        // coroutine context of serialScope.
        return runBlocking(serialScope.coroutineContext) {
            chatController.getMessages()
        }
    }

    public fun getChannels(): List<ChatChannel> {
        // Without a channel controller this returns an empty list rather than failing, so callers
        // see no difference between missing channel support and having no channels.
        return runBlocking(serialScope.coroutineContext) {
            chatChannelController?.getChannels() ?: emptyList()
        }
    }

    public fun toMap(): List<Map<String, Any?>> {
        // Reads through the blocking getMessages above and encodes each message into one map,
        // keeping the order of the list.
        return getMessages().map {
            encodeDyteChatMessage(it)
        }
    }

    @JvmOverloads
    @Throws(Exception::class)
    public fun sendTextMessage(message: String, peerIds: List<String> = emptyList()) {
        // Nothing from inside the launched block is returned to the caller; the default empty
        // peerIds is passed to the controller unchanged.
        launchSerially {
            chatController.sendMessageToPeers(message, peerIds)
        }
    }

    /**
     *
     * @param filePath path of the file being sent to other peers
     *
     * @param fileName ignored
     */
    @Deprecated("Sending a file message no longer needs fileName parameter. This method will be removed in next version of the SDK.", ReplaceWith("sendFileMessage(fileUri: Uri)"))
    @Throws(Exception::class)
    fun sendFileMessage(filePath: String, fileName: String) {
        // fileName is dropped and the file goes out with an empty peer list, the same call the
        // String overload makes with its default.
        launchSerially {
            chatController.sendFileMessageToPeers(filePath, emptyList())
        }
    }

    /**
     *
     * @param filePath path of the file being sent to other peers
     *
     * @param fileName ignored
     */
    @Deprecated("Sending an image message no longer needs fileName parameter. This method will be removed in next version of the SDK.", ReplaceWith("sendImageMessage(imageUri: Uri)"))
    @Throws(Exception::class)
    fun sendImageMessage(filePath: String, fileName: String) {
        // Resolves to the String and peer-list overload below with no peers, so fileName never
        // reaches the controller.
        sendImageMessage(filePath, emptyList())
    }

    /**
     *
     * @param filePath path of the file being sent to other peers
     *
     * @param fileName ignored
     */
    fun sendImageMessage(filePath: String, fileName: String, peerIds: List<String>) {
        launchSerially {
            chatController.sendImageMessageToPeers(filePath, peerIds)
        }
    }

    /**
     *
     * @param imageUri image being sent to other peers
     */
    @JvmOverloads
    fun sendImageMessage(imageUri: Uri, peerIds: List<String> = emptyList()) {
        launchSerially {
            chatController.sendImageMessageToPeers(imageUri, peerIds)
        }
    }

    /**
     *
     * @param imagePath absolute path of image being sent to other peers
     */
    @JvmOverloads
    fun sendImageMessage(imagePath: String, peerIds: List<String> = emptyList()) {
        launchSerially {
            chatController.sendImageMessageToPeers(imagePath, peerIds)
        }
    }

    /**
     *
     * @param fileUri file being sent to other peers
     */
    @JvmOverloads
    fun sendFileMessage(fileUri: Uri, peerIds: List<String> = emptyList()) {
        launchSerially {
            chatController.sendFileMessageToPeers(fileUri, peerIds)
        }
    }

    /**
     *
     * @param filePath absolute path of file being sent to other peers
     */
    @JvmOverloads
    fun sendFileMessage(filePath: String, peerIds: List<String> = emptyList()) {
        // Shares its controller call with the deprecated two-String overload, which passes an
        // empty list in place of peerIds.
        launchSerially {
            chatController.sendFileMessageToPeers(filePath, peerIds)
        }
    }

    fun createChannel(name: String, memberIds: List<String>, displayPictureUrl: String?, visibility: ChatChannel.ChannelVisibility, isDirectMessage: Boolean, onResult: (ChatChannel?, String?) -> Unit) {
        // The missing-controller error reaches onResult at once on the caller's thread, before any
        // serial work, while results further down are delivered through Dispatchers.Main.
        if (chatChannelController == null) {
            onResult(null, "meeting not of type CHAT")
            return
        }
        launchSerially {
            // The smart cast of chatChannelController to non-null still holds inside the lambda
            // because it is a val checked above; Success fills the first callback argument and
            // Failure the second.
            when (val response = chatChannelController.createChannel(name, memberIds, displayPictureUrl, visibility, isDirectMessage)) {
                is Result.Success -> {
                    // Switching to Dispatchers.Main before calling onResult lets the callback work
                    // with UI code.
                    withContext(Dispatchers.Main) {
                        onResult(response.value, null)
                    }
                }

                is Result.Failure -> {
                    withContext(Dispatchers.Main) {
                        onResult(null, response.value)
                    }
                }
            }
        }
    }

    fun updateChannel(channelId: String, channelUpdateParams: ChatChannelUpdateParams, onResult: (ChatChannel?, String?) -> Unit) {
        // Same guard and reply pattern as createChannel, with the channel returned by
        // updateChannel on success.
        if (chatChannelController == null) {
            onResult(null, "meeting not of type CHAT")
            return
        }
        launchSerially {
            when (val response = chatChannelController.updateChannel(channelId, channelUpdateParams)) {
                is Result.Success -> {
                    withContext(Dispatchers.Main) {
                        onResult(response.value, null)
                    }
                }

                is Result.Failure -> {
                    withContext(Dispatchers.Main) {
                        onResult(null, response.value)
                    }
                }
            }
        }
    }

    fun getChannelMembers(
        channelId: String,
        onResult: (List<DyteParticipant>?, String?) -> Unit,
    ) {
        // Same guard as createChannel; on success the callback gets the member list and a null
        // error.
        if (chatChannelController == null) {
            onResult(null, "meeting not of type CHAT")
            return
        }
        launchSerially {
            when (val response = chatChannelController.getChannelMembers(channelId)) {
                is Result.Success -> {
                    withContext(Dispatchers.Main) {
                        onResult(response.value, null)
                    }
                }

                is Result.Failure -> {
                    withContext(Dispatchers.Main) {
                        onResult(null, response.value)
                    }
                }
            }
        }
    }

    /**
     * Needs no channel controller; timestamp, size, offset, reversed and channelId go to
     * getMessagesPaginated unchanged. Because reversed has no default and follows offset, a caller
     * that leaves out offset must pass reversed by name, while onResult can still come as a
     * trailing lambda.
     */
    fun getMessages(
        timestamp: Long,
        size: Int,
        offset: Int = 0,
        reversed: Boolean, // get messages in reverse order or not
        channelId: String? = null,
        onResult: (GetMessagesResult?, String?) -> Unit,
    ) {
        launchSerially {
            when (val response = chatController.getMessagesPaginated(timestamp, size, offset, reversed, channelId)) {
                is Result.Success -> {
                    withContext(Dispatchers.Main) {
                        onResult(response.value, null)
                    }
                }

                is Result.Failure -> {
                    withContext(Dispatchers.Main) {
                        onResult(null, response.value)
                    }
                }
            }
        }
    }

    fun sendTextMessageToChannel(
        channelId: String,
        message: String,
    ) {
        // With no channel controller this returns without sending and without any signal to the
        // caller.
        if (chatChannelController == null) return
        launchSerially {
            chatChannelController.sendTextMessageToChannel(channelId, message)
        }
    }

    fun sendImageMessageToChannel(channelId: String, imageUri: Uri) {
        if (chatChannelController == null) return
        launchSerially {
            chatChannelController.sendImageMessageToChannel(channelId,imageUri)
        }
    }

    fun sendFileMessageToChannel(channelId: String,fileUri: Uri) {
        // Same silent return as the text and image channel variants when channels are unavailable.
        if (chatChannelController == null) return
        launchSerially {
            chatChannelController.sendFileMessageToChannel(channelId,fileUri)
        }
    }
}
