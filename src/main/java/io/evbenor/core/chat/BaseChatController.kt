/*
 * Holds a chat message list and routes outgoing text, file and image sends through permission
 * checks before passing them to subclass socket methods. Incoming data arrives by two paths.
 * loadChatMessages asks the subclass for the full history and replaces the list, while subclasses
 * push single messages through handleMessage. Both paths notify listeners through emitEvent.
 * Outgoing sends pick their rules by peerIds: an empty list means public chat, gated by the self
 * participant's chat permissions, and a non-empty list means private chat, gated by the two
 * constructor flags. File and image sends resolve the source to a PlatformFile, upload it through
 * chatFileUploader, and hand only the uploaded location to the socket send.
 */
package io.evbenor.core.chat

import android.net.Uri
import io.evbenor.core.ChatErrorCodes
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.PlatformFile
import io.evbenor.core.plugins.PluginChatSender
import kotlinx.coroutines.CoroutineScope

/**
 * Subclasses supply history fetching and the socket sends, while this base keeps the permission
 * checks, the upload and the list upkeep. The scope is exposed to subclasses; nothing in this base
 * uses it.
 */
internal abstract class BaseChatController(
    private val platformUtilsProvider: IDytePlatformUtilsProvider,
    private val selfParticipant: DyteSelfParticipant,
    private val canSendPrivateChatText: Boolean,
    private val canSendPrivateChatFile: Boolean,
    private val chatFileUploader: ChatFileUploader,
    protected val scope: CoroutineScope,
) : EventEmitter<DyteChatEventsListener>(), IChatController, PluginChatSender {
    private var roomUUID: String? = null
    /**
     * Single shared list: handleMultipleMessages replaces its contents, handleMessage appends to
     * it, and getMessages hands out this same instance, so callers holding it see later changes.
     */
    private val messages: ArrayList<DyteChatMessage> = ArrayList()
    override fun getMessages(): MutableList<DyteChatMessage> = messages
    /**
     * Never filled: room and peer chat has no channels, so this is always empty.
     */
    override fun getChannels(): List<ChatChannel> = emptyList()


    /**
     * Forwards the same id to chatFileUploader, keeping the uploader's room in step with this
     * controller's.
     */
    override fun setRoomUUID(uuid: String) {
        roomUUID = uuid
        chatFileUploader.setRoomUUID(uuid)
    }

    // Replaces the local message list with the messages fetched by getChatMessages()
    override suspend fun loadChatMessages() {
        try {
            val messages = getChatMessages()

            handleMultipleMessages(messages)
        } catch (e: Exception) {
            DyteLogger.error("DyteChat::loadChatMessages::error", e)
        }
    }

    protected fun handleMultipleMessages(newMessages: List<DyteChatMessage>) {
        messages.clear()
        messages.addAll(newMessages)

        // An empty result still empties the list but fires no onChatUpdates.
        if (newMessages.isNotEmpty()) {
            emitEvent {
                it.onChatUpdates(messages)
            }
        }
    }

    protected fun handleMessage(newMessage: DyteChatMessage) {
        messages.add(newMessage)

        // Listeners get the single new message first, then the whole list. The list already
        // contains the new message, because the add happens before emitting.
        emitEvent {
            it.onNewChatMessage(newMessage)
            it.onChatUpdates(messages)
        }
    }

    protected abstract suspend fun getChatMessages(): List<DyteChatMessage>

    override suspend fun sendMessageToPeers(
        message: String,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        DyteLogger.info("DyteChat::sendTextMessage " + selfParticipant.permissions.chat.canSendText)
        // Example: peerIds = [] with canSendText false fails here. peerIds = ["p1"] skips this
        // check and is judged by canSendPrivateChatText instead.
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendText) {
            DyteLogger.error("DyteChat::sendMessageToPeers::public_chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Not_Supported))
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatText) {
            DyteLogger.error("DyteChat::sendMessageToPeers::private_chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Not_Supported))
        }

        // This runs after both permission checks, so a denied sender gets a Failure even for an
        // empty message. An allowed empty message makes require throw IllegalArgumentException
        // after the lazy block logs.
        require(message.isNotEmpty()) {
            DyteLogger.error("DyteChat::sendTextMessage::message_can_not_be_empty")
            "message can not be empty"
        }

        return sendTextMessageSocket(message, peerIds)
    }


    protected abstract suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    override suspend fun sendFileMessageToPeers(
        fileUri: Uri,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        DyteLogger.info("DyteChat::sendFileMessage")
        // Unlike the path overload, this Uri overload throws UnsupportedOperationException on a
        // denied permission instead of returning a Failure.
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.info("DyteChat::sendFileMessageToPeers::chat_permission_denied")
            throw UnsupportedOperationException("not allowed to send file message")
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatFile) {
            DyteLogger.info("DyteChat::sendFileMessageToPeers::private_chat_permission_denied")
            throw UnsupportedOperationException("not allowed to send file message to selected peers")
        }

        // A null from getPlatformFile ends the call with a plain Exception, not a Failure result,
        // and nothing is uploaded.
        val file = platformUtilsProvider.platformUtils.getPlatformFile(fileUri)
        file ?: run {
            DyteLogger.info("DyteChat::sendFileMessageToPeers::chat_read_file_failed")
            throw Exception("Requested file doesn't exist or is missing read permission")
        }

        return sendFileMessageInternal(file, peerIds)
    }

    override suspend fun sendFileMessageToPeers(
        filePath: String,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        DyteLogger.info("DyteChat::sendFileMessage")
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.info("DyteChat::sendFileMessageToPeers::chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatFile) {
            DyteLogger.info("DyteChat::sendFileMessageToPeers::private_chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        // Same flow as the Uri overload, except that denied permissions return
        // Chat_Files_Not_Supported as a Failure. An unreadable path still throws.
        val file = platformUtilsProvider.platformUtils.getPlatformFile(filePath)
        file ?: run {
            DyteLogger.info("DyteChat::sendFileMessage::chat_read_file_failed")
            throw Exception("Requested file doesn't exist or is missing read permission")
        }

        return sendFileMessageInternal(file, peerIds)
    }

    override suspend fun sendImageMessageToPeers(
        imageUri: Uri,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        DyteLogger.info("DyteChat::sendImageMessage")
        // Image sends use the same public and private permission split as file sends. The
        // image-type check comes later, in sendImageMessageInternal, once the file is resolved.
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.error("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatFile) {
            DyteLogger.error("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        val file = platformUtilsProvider.platformUtils.getPlatformFile(imageUri)
        file ?: run {
            DyteLogger.error("DyteChat::sendImageMessage::required_argument_image_can_not_be_empty")
            throw Exception("Requested image doesn't exist or is missing read permission")
        }

        return sendImageMessageInternal(file, peerIds)
    }

    override suspend fun sendImageMessageToPeers(
        imagePath: String,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        DyteLogger.info("DyteChat::sendImageMessage")
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.error("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatFile) {
            DyteLogger.error("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        val file = platformUtilsProvider.platformUtils.getPlatformFile(imagePath)
        file ?: run {
            throw Exception("Requested image doesn't exist or is missing read permission")
        }

        return sendImageMessageInternal(file, peerIds)
    }

    private suspend fun sendImageMessageInternal(
        file: PlatformFile,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        // The MIME type must match exactly: "image/jpeg" and "image/png" pass, while "image/gif"
        // or any other value throws UnsupportedOperationException before any upload starts.
        if (!ACCEPTED_IMAGE_TYPES.contains(file.mimeType)) {
            DyteLogger.error("sendImageMessage::image_type_not_supported")
            throw UnsupportedOperationException("Unsupported image file found -> ${file.mimeType}")
        }

        // The upload happens only after the type check passes. An UploadFailed result is logged
        // with its reason and becomes a Failure without any socket call.
        val uploadImageResult = chatFileUploader.uploadFile(file)
        return when (uploadImageResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                // Once the upload succeeds, the socket send's result is the result.
                sendImageMessageSocket(uploadImageResult.getLocation, peerIds)
            }

            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                DyteLogger.error("DyteChat::sendImageMessage::${uploadImageResult.reason}")
                Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
            }
        }
    }

    protected abstract suspend fun sendImageMessageSocket(path: String, peerIds: List<String>): Result<Unit, DyteError>

    private suspend fun sendFileMessageInternal(
        file: PlatformFile,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        // Generic files get no type check. The local PlatformFile's name and size are passed
        // alongside the uploaded location to the four-argument socket send.
        val uploadFileResult = chatFileUploader.uploadFile(file)

        return when (uploadFileResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                // As with images, the socket send's result is the result.
                sendFileMessageSocket(uploadFileResult.getLocation, file.name, file.size, peerIds)
            }

            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                DyteLogger.error("DyteChat::sendFileMessage::failure_upload_file")
                Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
            }
        }
    }

    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long
    ): Result<Unit, DyteError>

    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String, fileName: String, fileSize: Long, peerIds: List<String>
    ): Result<Unit, DyteError>

    override suspend fun sendTextMessageFromPlugin(message: String) {
        // This is always a public send, since the empty peer list makes the participant's
        // canSendText decide. The returned Result is discarded, so the plugin sees no failure, but
        // an empty message still throws from require.
        sendMessageToPeers(message, emptyList())
    }

    /**
     * Treats time as seconds and multiplies it by 1000 before formatting, so 90 becomes 90000 ms.
     * A null time makes error() throw IllegalStateException instead of returning a string.
     */
    protected fun parseTime(time: Long?): String {
        return this.platformUtilsProvider.platformUtils.let { platformUtils ->
            time?.let {
                platformUtils.getUserDisplayableTime(time * 1000)
            } ?: run {
                error("Message time is null")
            }
        }
    }

    /**
     * Receiver form of [parseTime], as the room-node controller calls it.
     */
    @JvmName("parseTimeOfReceiver")
    protected fun Long?.parseTime(): String = parseTime(this)

    companion object {
        // Only sendImageMessageInternal checks against this list; file sends accept any type.
        private val ACCEPTED_IMAGE_TYPES = listOf(
            "image/jpeg",
            "image/png",
        )
    }
}
