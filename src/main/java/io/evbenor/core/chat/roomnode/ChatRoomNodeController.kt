/*
 * Connects chat to a room-node socket. On construction it registers listeners that turn inbound
 * socket chat payloads into text, file or image messages and pass them to the base controller's
 * single or batch handlers. Outgoing text, image and file messages are built as JSON payloads and
 * sent as one event type, and a success result is returned with no reply checked. Any send that
 * names peers is refused before anything is built. History comes from one getChatMessages request,
 * while getMessagesPaginated always returns an empty page.
 */
package io.evbenor.core.chat.roomnode

import io.evbenor.core.ChatErrorCodes
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.ChatFileUploader
import io.evbenor.core.chat.MessageType
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Permissions, the uploader and the scope go straight to BaseChatController. selfUserId and
 * displayName are written into every outgoing payload as the sender. Building an instance
 * subscribes it to the socket, because init registers the listeners.
 */
internal class ChatRoomNodeController(
    private val platformUtilsProvider: IDytePlatformUtilsProvider,
    selfParticipant: DyteSelfParticipant,
    canSendPrivateChatText: Boolean,
    canSendPrivateChatFile: Boolean,
    private val selfUserId: String,
    private val displayName: String,
    private val roomNodeSocket: RoomNodeSocketService,
    private val socketIoMessageResponseParser: ISocketMessageResponseParser,
    chatFileUploader: ChatFileUploader,
    scope: CoroutineScope,
) : BaseChatController(
    platformUtilsProvider,
    selfParticipant,
    canSendPrivateChatText,
    canSendPrivateChatFile,
    chatFileUploader,
    scope,
) {
    /**
     * Payload keys. userId, displayName, type and time go into every outgoing kind. message
     * appears only in text, link in image and file, and name and size only in file.
     */
    companion object {
        private const val PAYLOAD_KEY_USER_ID = "userId"
        private const val PAYLOAD_KEY_DISPLAY_NAME = "displayName"
        private const val PAYLOAD_KEY_MESSAGE_TYPE = "type"
        private const val PAYLOAD_KEY_LINK = "link"
        private const val PAYLOAD_KEY_FILE_NAME = "name"
        private const val PAYLOAD_KEY_FILE_SIZE = "size"
        private const val PAYLOAD_KEY_TIME = "time"
        private const val PAYLOAD_KEY_MESSAGE = "message"
    }

    init {
        // Kotlin runs the superclass constructor before this block, so the base controller is set
        // up before any listener can call handleMessage.
        setupEvents()
    }

    private fun setupEvents() {
        // Listen to a single chat message from room-node
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(message: InboundMeetingEvent) {
                    DyteLogger.info("DyteChat::onMessageEvent::on chat message")
                    val messageModel = message.payload as WebSocketChatMessage
                    // A conversion failure, such as an unknown type or a text message with no
                    // text, is caught and printed here, so it never reaches the socket service and
                    // the message is simply not handled.
                    try {
                        val chatMessage = fromSocketIoChatMessage(messageModel)
                        handleMessage(chatMessage)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            },
        )

        // Listen to multiple chat messages from room-node
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(message: InboundMeetingEvent) {
                    DyteLogger.info("DyteChat::onMessageEvent::on chat messages")
                    // Batches go through the skipping converter. For example, five messages with
                    // one unknown type become four, and those four reach handleMultipleMessages.
                    val messages = message.payload as WebSocketChatMessagesModel
                    val socketIoChatMessages =
                        fromSocketIoChatMessageMultiple(
                            messages.messages,
                        )
                    handleMultipleMessages(
                        socketIoChatMessages,
                    )
                }
            },
        )
    }

    /**
     * This overload forwards with an empty peer list, so it always passes the private-chat check
     * below.
     */
    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
    ): Result<Unit, DyteError> = sendFileMessageSocket(fileUrl, fileName, fileSize, emptyList())

    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>,
    ): Result<Unit, DyteError> {
        // A non-empty peer list means a private message, which this path refuses before the
        // payload is built, so nothing is sent.
        if (peerIds.isNotEmpty()) {
            DyteLogger.error(
                "DyteChat::sendFileMessageSocket::private_chat_unsupported",
            )
            return Result.Failure(
                DyteError(ChatErrorCodes.Chat_Not_Supported),
            )
        }

        // The time is taken from the platform clock when the payload is built, not when the room
        // receives it, in seconds as the receiving side reads it.
        val messagePayload =
            buildJsonObject {
                put(PAYLOAD_KEY_USER_ID, selfUserId)
                put(PAYLOAD_KEY_DISPLAY_NAME, displayName)
                put(PAYLOAD_KEY_MESSAGE_TYPE, MessageType.FILE.type)
                put(PAYLOAD_KEY_LINK, fileUrl)
                put(PAYLOAD_KEY_FILE_NAME, fileName)
                // The size goes in as a JSON number, while link and name go in as strings.
                put(PAYLOAD_KEY_FILE_SIZE, fileSize)
                put(
                    PAYLOAD_KEY_TIME,
                    platformUtilsProvider.platformUtils.currentTime / 1000,
                )
            }
        sendMessageToRoom(messagePayload)

        // Success is returned as soon as sendMessageToRoom returns, and no acknowledgement from
        // the room is checked.
        return Result.Success(Unit)
    }

    /**
     * Every argument is ignored. The result is always an empty list with a false flag, never a
     * failure.
     */
    override suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean,
        channelId: String?,
    ): Result<GetMessagesResult, String> {
        DyteLogger.warn("DyteChat::getMessagesPaginated::not supported on room-node")
        return Result.Success(
            GetMessagesResult(emptyList(), false),
        )
    }

    override suspend fun getChatMessages(): List<DyteChatMessage> {
        DyteLogger.info("DyteChat::getChatMessages::")
        // The request carries a null payload. The parsed reply is cast to the batch model, so a
        // reply of another shape throws to the caller instead of giving an empty list.
        val messages =
            roomNodeSocket.sendMessageParsed(
                OutboundMeetingEventType.GET_CHAT_MESSAGES,
                null,
            ) as WebSocketChatMessagesModel
        // Messages that fail to convert are dropped here as well, so the returned list can be
        // shorter than what the room sent.
        return fromSocketIoChatMessageMultiple(messages.messages)
    }

    override suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>,
    ): Result<Unit, DyteError> {
        DyteLogger.info("DyteChat::sendTextMessageToSocket::")

        if (peerIds.isNotEmpty()) {
            DyteLogger.error(
                "DyteChat::sendTextMessage::private_chat_unsupported",
            )
            return Result.Failure(
                DyteError(ChatErrorCodes.Chat_Not_Supported),
            )
        }

        val messagePayload =
            buildJsonObject {
                put(PAYLOAD_KEY_USER_ID, selfUserId)
                put(PAYLOAD_KEY_DISPLAY_NAME, displayName)
                put(PAYLOAD_KEY_MESSAGE_TYPE, MessageType.TEXT.type)
                put(PAYLOAD_KEY_MESSAGE, message)
                put(
                    PAYLOAD_KEY_TIME,
                    platformUtilsProvider.platformUtils.currentTime / 1000,
                )
            }
        sendMessageToRoom(messagePayload)

        return Result.Success(Unit)
    }

    override suspend fun sendImageMessageSocket(
        path: String,
        peerIds: List<String>,
    ): Result<Unit, DyteError> {
        DyteLogger.info("DyteChat::sendImageMessageSocket::")
        if (peerIds.isNotEmpty()) {
            DyteLogger.error("sendImageMessageSocket::private_chat_unsupported")
            // Unlike the text and file paths, this refusal carries Chat_Files_Not_Supported.
            return Result.Failure(
                DyteError(ChatErrorCodes.Chat_Files_Not_Supported),
            )
        }

        val messagePayload =
            buildJsonObject {
                put(PAYLOAD_KEY_USER_ID, selfUserId)
                put(PAYLOAD_KEY_DISPLAY_NAME, displayName)
                put(PAYLOAD_KEY_MESSAGE_TYPE, MessageType.IMAGE.type)
                // The path is sent as the link unchanged, with no upload or check in this method.
                put(PAYLOAD_KEY_LINK, path)
                put(
                    PAYLOAD_KEY_TIME,
                    platformUtilsProvider.platformUtils.currentTime / 1000,
                )
            }
        sendMessageToRoom(messagePayload)

        return Result.Success(Unit)
    }

    /**
     * All three senders share this single event type. Only the type field inside the payload tells
     * text, image and file apart.
     */
    private suspend fun sendMessageToRoom(messagePayload: JsonObject) {
        roomNodeSocket.sendMessageAsync(
            OutboundMeetingEventType.SEND_CHAT_MESSAGE,
            messagePayload,
        )
    }

    /**
     * A null list gives an empty result. Each entry is converted on its own, and a failure is
     * logged and skipped, so the order of the surviving messages is kept.
     */
    private fun fromSocketIoChatMessageMultiple(socketMessages: List<WebSocketChatMessage>?): List<DyteChatMessage> {
        val messages = mutableListOf<DyteChatMessage>()
        socketMessages?.forEach { socketIoChatMessage ->
            try {
                val message = fromSocketIoChatMessage(socketIoChatMessage)
                messages.add(message)
            } catch (ex: Exception) {
                DyteLogger.error(
                    "ChatSocketHandler::getChatMessagesSocketIO::error",
                    ex,
                )
            }
        }

        return messages
    }

    // Socket message types: 0 = text, 1 = image, 2 = file
    private fun fromSocketIoChatMessage(socketIoChatMessage: WebSocketChatMessage): DyteChatMessage {
        // The socket type is matched against the MessageType values. Every message built here
        // starts unread and with a null pluginId.
        return when (socketIoChatMessage.type) {
            MessageType.TEXT.type ->
                DyteTextMessage(
                    userId = socketIoChatMessage.userId,
                    displayName =
                        socketIoChatMessage.displayName,
                    read = false,
                    pluginId = null,
                    message = socketIoChatMessage.message ?: error("Text message is null"),
                    time = socketIoChatMessage.time.parseTime(),
                )

            MessageType.FILE.type ->
                DyteFileMessage(
                    userId = socketIoChatMessage.userId,
                    displayName =
                        socketIoChatMessage.displayName,
                    read = false,
                    pluginId = null,
                    name = socketIoChatMessage.name ?: "",
                    time = socketIoChatMessage.time.parseTime(),
                    link = socketIoChatMessage.link ?: "",
                    size = socketIoChatMessage.size ?: 0,
                )

            MessageType.IMAGE.type ->
                DyteImageMessage(
                    userId = socketIoChatMessage.userId,
                    displayName =
                        socketIoChatMessage.displayName,
                    read = false,
                    pluginId = null,
                    link = socketIoChatMessage.link ?: "",
                    time = socketIoChatMessage.time.parseTime(),
                )
            else -> throw UnsupportedOperationException("Message type ${socketIoChatMessage.type} not supported")
        }
    }
}
