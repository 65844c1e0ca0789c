/*
 * Implements chat over a socket service. Outgoing text, image and file messages are encoded as
 * protobuf requests and sent either to the whole room or to chosen peers. History is fetched
 * through request/response calls, either in full or one page at a time. Messages pushed by the
 * server arrive through two listeners that are subscribed during construction and handed on to the
 * base class's handleMessage. Every inbound path shares one converter from the wire ChatMessage to
 * DyteChatMessage, and a message that fails conversion is logged and dropped without stopping the
 * others.
 */
package io.evbenor.core.chat.socketservice

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.ChatFileUploader
import io.evbenor.core.chat.MessageType
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.chat.models.SocketServiceFileMessage
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import socket.chat.ChatMessage
import socket.chat.GetChatMessagesResponse
import socket.chat.GetPaginatedChatMessageRoomRequest
import socket.chat.GetPaginatedChatMessageRoomResponse
import socket.chat.SendChatMessageToPeersRequest
import socket.chat.SendChatMessageToPeersResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse

/**
 * Most constructor arguments only go to BaseChatController. participants and socketService are
 * kept as properties because peer-id lookup and all socket input and output happen here.
 */
internal class ChatSocketServiceController(
    platformUtilsProvider: IDytePlatformUtilsProvider,
    selfParticipant: DyteSelfParticipant,
    canSendPrivateChatText: Boolean,
    canSendPrivateChatFile: Boolean,
    private val participants: DyteRoomParticipants,
    private val socketService: SockratesSocketService,
    chatFileUploader: ChatFileUploader,
    scope: CoroutineScope
) : BaseChatController(
    platformUtilsProvider,
    selfParticipant,
    canSendPrivateChatText,
    canSendPrivateChatFile,
    chatFileUploader,
    scope
) {

    /**
     * Asks for the whole history with no payload and returns an empty list when the response is
     * null. Decoding at the next step is not inside a try, so a malformed response throws to the
     * caller. Individual messages that fail conversion are only logged.
     */
    override suspend fun getChatMessages(): List<DyteChatMessage> {
        val response = socketService.requestResponse(ChatSocketEvent.GET_MESSAGES.id, null)

        if (response != null) {
            val getChatMessagesResponse = GetChatMessagesResponse.ADAPTER.decode(response)
            val socketChatMessages = ArrayList<DyteChatMessage>()

            for (item in getChatMessagesResponse.messages) {
                try {
                    val socketChatMessage = fromSocketServiceChatMessage(item)
                    socketChatMessages.add(socketChatMessage)
                } catch (ex: Exception) {
                    DyteLogger.error("ChatSocketHandler::getChatMessages::error", ex)
                }
            }

            return socketChatMessages.toList()
        }
        return emptyList<DyteChatMessage>()
    }

    /**
     * The routing depends only on whether peerIds is empty. For example, ["p1"] takes the private
     * path with type TEXT, while an empty list broadcasts the text to the room.
     */
    override suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        if (peerIds.isNotEmpty()) {
            return sendMessageToPeers(
                MessageType.TEXT.type,
                message = message, peerIds
            )
        }
        return sendMessageToRoom(MessageType.TEXT.type, message = message)
    }

    /**
     * The path string is sent unchanged as the message payload. On receipt, the converter turns
     * that payload into the image link.
     */
    override suspend fun sendImageMessageSocket(
        path: String,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        if (peerIds.isNotEmpty()) {
            return sendMessageToPeers(MessageType.IMAGE.type, message = path, peerIds)
        }
        return sendMessageToRoom(MessageType.IMAGE.type, message = path)
    }

    /**
     * Converts a wire message into a received message: it is always unread and has no plugin id,
     * whoever the sender is. Any payload_type other than 0, 1 or 2 throws
     * UnsupportedOperationException.
     */
    private fun fromSocketServiceChatMessage(
        socketServerChatMessage: ChatMessage
    ): DyteChatMessage {
        // payload_type: 0 = text, 1 = image, 2 = file (JSON payload)
        return when (socketServerChatMessage.payload_type) {
            MessageType.TEXT.type -> {
                DyteTextMessage(
                    message = socketServerChatMessage.payload,
                    pluginId = null,
                    userId = socketServerChatMessage.user_id,
                    displayName = socketServerChatMessage.display_name,
                    time = parseTime(socketServerChatMessage.created_at),
                    read = false
                )
            }

            MessageType.IMAGE.type -> {
                DyteImageMessage(
                    link = socketServerChatMessage.payload,
                    pluginId = null,
                    userId = socketServerChatMessage.user_id,
                    displayName = socketServerChatMessage.display_name,
                    time = parseTime(socketServerChatMessage.created_at),
                    read = false
                )
            }

            // A file payload is a JSON object. getValue throws if "name", "size" or "link" is
            // missing, and .long throws if size is not an integer. Both cases end in the callers'
            // catch blocks. For example, {"name":"a.pdf","size":2048,"link":"u"} becomes a
            // DyteFileMessage with name a.pdf, size 2048 and link u.
            MessageType.FILE.type -> {
                val fileMessagePayload =
                    Json.parseToJsonElement(socketServerChatMessage.payload).jsonObject
                val fileName = fileMessagePayload.getValue("name").jsonPrimitive.content
                val fileSize = fileMessagePayload.getValue("size").jsonPrimitive.long
                val fileUrl = fileMessagePayload.getValue("link").jsonPrimitive.content

                DyteFileMessage(
                    link = fileUrl,
                    size = fileSize,
                    name = fileName,
                    pluginId = null,
                    userId = socketServerChatMessage.user_id,
                    displayName = socketServerChatMessage.display_name,
                    time = parseTime(socketServerChatMessage.created_at),
                    read = false
                )
            }

            else -> throw UnsupportedOperationException("Message type ${socketServerChatMessage.payload_type} not supported")
        }
    }

    /**
     * Serializes the file metadata to a JSON string and sends it as the message body with type
     * FILE. It routes the same way as text: a non-empty peerIds goes to peers and an empty one
     * goes to the room.
     */
    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        val message = SocketServiceFileMessage(
            fileName = fileName,
            fileSize = fileSize,
            url = fileUrl
        )
        if (peerIds.isNotEmpty()) {
            return sendMessageToPeers(
                MessageType.FILE.type,
                Json.encodeToString(SocketServiceFileMessage.serializer(), message), peerIds
            )
        }
        return sendMessageToRoom(
            MessageType.FILE.type,
            Json.encodeToString(SocketServiceFileMessage.serializer(), message)
        )
    }

    /**
     * This overload has no peers, so it always broadcasts to the room. It ignores the value
     * returned by sendMessageToRoom, which is always Success in any case.
     */
    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long
    ): Result<Unit, DyteError> {
        val socketServiceFileMessage = SocketServiceFileMessage(
            fileName = fileName,
            fileSize = fileSize,
            url = fileUrl
        )
        sendMessageToRoom(
            messageType = MessageType.FILE.type,
            message = Json.encodeToString(
                SocketServiceFileMessage.serializer(),
                socketServiceFileMessage
            )
        )
        return Result.Success(Unit)
    }

    /**
     * Fetches a page of messages
     * @param size Number of messages to fetch
     * @return Result containing GetMessagesResult or error
     */
    override suspend fun getMessagesPaginated(
        timestamp: Long, size: Int, offset: Int, reversed: Boolean, channelId: String?
    ): Result<GetMessagesResult, String> {
        DyteLogger.info("ChatController.getMessagesPaginated")

        // Passes the paging arguments to the server unchanged. A null channelId leaves channel_id
        // unset in the request.
        val request = GetPaginatedChatMessageRoomRequest(
            timestamp = timestamp,
            size = size,
            offset = offset,
            reversed = reversed,
            channel_id = channelId
        )

        // An exception from the socket request becomes a Failure carrying the exception message,
        // or a fixed fallback text when that message is null. This is the only path that returns
        // Failure.
        val responseBytes = try {
            socketService.requestResponse(
                event = ChatSocketEvent.GET_PAGINATED_MESSAGES.id,
                payload = GetPaginatedChatMessageRoomRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            DyteLogger.error("ChatController::getMessagesPaginated::socket request failed ${e.message}")
            return Result.Failure(e.message ?: "Failed to request messages from server")
        }

        // A missing response is treated as an empty final page rather than an error, so callers
        // see Success with no messages and next = false.
        if (responseBytes == null) {
            DyteLogger.warn("ChatController::getMessagesPaginated::socket response is null")
            return Result.Success(GetMessagesResult(emptyList(), false))
        }

        // An undecodable response is handled the same way as a null one: an empty page with next =
        // false, after a warning.
        val response = try {
            GetPaginatedChatMessageRoomResponse.ADAPTER.decode(responseBytes)
        } catch (e: Exception) {
            DyteLogger.warn("ChatController::getMessagesPaginated::failed to decode GetPaginatedChatMessageRoomResponse")
            return Result.Success(GetMessagesResult(emptyList(), false))
        }

        // As in getChatMessages, each message is converted on its own, so one with an unknown
        // payload_type or bad file JSON is logged and skipped while the rest of the page is kept.
        val messages = response.messages.mapNotNull {
            try {
                fromSocketServiceChatMessage(it)
            } catch (ex: Exception) {
                DyteLogger.error("ChatController::getMessagesPaginated::error", ex)
                null
            }
        }
        // response.next is passed through so the caller can tell whether another page can be
        // requested.
        return Result.Success(GetMessagesResult(messages, response.next))
    }

    /**
     * Sends without waiting for a reply and always returns Success. An exception thrown by send is
     * not caught here, so it reaches the caller.
     */
    private suspend fun sendMessageToRoom(
        messageType: Int,
        message: String
    ): Result<Unit, DyteError> {
        val sendChatMessageToRoomRequest = SendChatMessageToRoomRequest(
            type = messageType,
            message = message
        )

        socketService.send(
            ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id,
            SendChatMessageToRoomRequest.ADAPTER.encode(sendChatMessageToRoomRequest)
        )

        return Result.Success(Unit)
    }

    /**
     * The socket service addresses users: each peer id is sent as its participant's user id, and a
     * peer id that is not in the room is left out.
     */
    private suspend fun sendMessageToPeers(
        messageType: Int,
        message: String,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        // Each peer id is looked up among the joined participants. For example, with peerIds
        // ["a","b"] where only "a" is joined with userId "u1", user_ids becomes ["u1"]. If nothing
        // matches, the request is still sent with an empty list.
        val sendChatMessageToPeersRequest = SendChatMessageToPeersRequest(
            user_ids = peerIds.mapNotNull { peerId -> participants.joined.find { it.id == peerId }?.userId },
            type = messageType,
            message = message
        )

        socketService.send(
            ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id,
            SendChatMessageToPeersRequest.ADAPTER.encode(sendChatMessageToPeersRequest)
        )

        return Result.Success(Unit)
    }

    private fun unSubscribeToSocketServiceChatEvents() {
        unSubscribeToSendMessageToRoomEvent()
    }

    /**
     * onEvent is not a suspend function, so each push is handled in a new coroutine on scope. A
     * null payload is ignored, and the event and eventId arguments are not used.
     */
    private val roomMessageEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            scope.launch {
                payload?.let { onSocketServiceMessageToRoom(it) }
            }
        }
    }

    /**
     * Works the same way as the room listener, but forwards payloads to the peer-message handler.
     */
    private val peerMessageEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            scope.launch {
                payload?.let { onSocketServiceMessageToPeers(it) }
            }
        }
    }

    // Must run after the listeners above are initialized
    init {
        setupEvents()
    }

    /**
     * Registers each listener under its own event id. The listener objects are stored in fields so
     * that unsubscribe can be given the same instance that was subscribed.
     */
    private fun setupEvents() {
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, roomMessageEventListener)
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id, peerMessageEventListener)
    }

    /**
     * Passes the exact room listener instance that setupEvents registered, so the socket service
     * can match the subscription.
     */
    private fun unSubscribeToSendMessageToRoomEvent() {
        socketService.unsubscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, roomMessageEventListener)
    }

    /**
     * Decodes a pushed private message, and returns quietly if the response has no message.
     * Messages that carry a channel_id are dropped, so only messages without a channel reach
     * handleMessage. Any decode or conversion error is logged instead of rethrown, so the
     * listener's coroutine finishes normally.
     */
    internal fun onSocketServiceMessageToPeers(payload: ByteArray) {
        try {
            val sendChatMessageToPeerResponse = SendChatMessageToPeersResponse.ADAPTER.decode(payload)
            val message = sendChatMessageToPeerResponse.message ?: return

            if (message.channel_id != null) return

            val convertedMessage = fromSocketServiceChatMessage(message)
            handleMessage(convertedMessage)

        } catch (e: Exception) {
            DyteLogger.error("ChatSocketHandler::getPrivateChatMessagesSocketService::error", e)
        }
    }

    /**
     * Mirrors the peer handler but decodes SendChatMessageToRoomResponse. Here too, an absent
     * message or a non-null channel_id ends processing before handleMessage, and errors are only
     * logged.
     */
    internal fun onSocketServiceMessageToRoom(payload: ByteArray) {
        try {
            val sendChatMessageToRoomResponse = SendChatMessageToRoomResponse.ADAPTER.decode(payload)
            val message = sendChatMessageToRoomResponse.message ?: return

            if (message.channel_id != null) return

            val convertedMessage = fromSocketServiceChatMessage(message)
            handleMessage(convertedMessage)
        } catch (e: Exception) {
            DyteLogger.error("ChatSocketHandler::getChatMessagesSocketService::error", e)
        }
    }
}
