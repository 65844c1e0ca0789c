/*
 * Keeps a client-side cache of chat channels in step with a socket service, and sends channel
 * operations over that service. loadAllChatChannels fills the cache from one request/response
 * call. Create, update and member lookups each encode a request with a generated ADAPTER, await
 * the reply and return a Result without touching the cache. The cache changes only in
 * loadAllChatChannels and in handleChatChannelSocketEvent, which runs on the given scope for the
 * three events subscribed in init; it adds created channels, replaces updated ones and bumps
 * unread counts on new channel messages. Each such change is reported through the event emitter
 * with the live list, and image and file messages are uploaded first so that only their location
 * travels in the message.
 */
package io.evbenor.core.chat.channel

import android.net.Uri
import io.evbenor.core.Result
import io.evbenor.core.chat.ChatFileUploader
import io.evbenor.core.chat.ChatMessageMapper
import io.evbenor.core.chat.MessageType
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.ChatChannelUpdateParams
import io.evbenor.core.chat.models.SocketServiceFileMessage
import io.evbenor.core.chat.socketservice.ChatSocketEvent
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.network.info.ChatChannelPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtils
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import socket.chat.ChannelMember
import socket.chat.CreateChatChannelRequest
import socket.chat.GetChatChannelMembersResponse
import socket.chat.GetChatChannelRequest
import socket.chat.GetChatChannelResponse
import socket.chat.SendChatMessageToChannelRequest
import socket.chat.SendChatMessageToRoomResponse
import socket.chat.UpdateChatChannelRequest

/**
 * Building an instance subscribes its listener to socketService in init. Every public operation is
 * a suspend function that logs problems and either returns a Failure or returns without sending.
 */
internal class DefaultChatChannelController(
    private val selfUserId: String,
    private val chatChannelPermissions: ChatChannelPermissions,
    private val chatFileUploader: ChatFileUploader,
    private val platformFileProvider: IDytePlatformUtils,
    private val socketService: ISockratesSocketService,
    private val chatMessageMapper: ChatMessageMapper,
    private val chatChannelEventEmitter: EventEmitter<DyteChatChannelEventsListener>,
    private val scope: CoroutineScope,
) : ChatChannelController {

    /**
     * The helpers hold no state. The instance's chatMessageMapper is passed in as an argument
     * because companion members can't reach instance fields.
     */
    companion object {
        /**
         * Only these two MIME types pass sendImageMessageToChannel, and the match is an exact
         * string comparison, so a type such as "image/webp" is rejected before any upload.
         */
        private val ACCEPTED_IMAGE_TYPES = listOf("image/jpeg", "image/png")

        /**
         * The match is exact and case-sensitive. Every value other than "public", for example
         * "Public", maps to PRIVATE rather than failing.
         */
        private fun parseChannelVisibility(visibilityString: String): ChatChannel.ChannelVisibility {
            return when (visibilityString) {
                "public" -> ChatChannel.ChannelVisibility.PUBLIC
                else -> ChatChannel.ChannelVisibility.PRIVATE
            }
        }

        /**
         * This is the inverse of parseChannelVisibility for both enum values, so a channel read
         * and written back keeps its visibility. The exhaustive when stops compiling if the enum
         * gains a value.
         */
        private fun ChatChannel.ChannelVisibility.toSocketString(): String {
            return when (this) {
                ChatChannel.ChannelVisibility.PUBLIC -> "public"
                ChatChannel.ChannelVisibility.PRIVATE -> "private"
            }
        }

        /**
         * Maps a socket channel to the app model. When latest_message_and_unread_count is absent,
         * latestMessage is null and the unread count falls back to 0. Any exception from the
         * message mapper propagates; loadAllChatChannels catches it per channel.
         */
        private fun socket.chat.ChatChannel.toDyteChatChannel(
            chatMessageMapper: ChatMessageMapper
        ): ChatChannel {
            val latestMessage = this.latest_message_and_unread_count?.message?.let {
                chatMessageMapper.toDyteChatMessage(it)
            }
            return ChatChannel(
                id = this.chat_channel_id,
                displayName = this.display_name,
                displayPictureUrl = this.display_picture_url,
                visibility = parseChannelVisibility(this.visibility),
                isDirectMessage = this.is_direct_message,
                latestMessage = latestMessage,
                unreadMessageCount = this.latest_message_and_unread_count?.unread_count ?: 0L,
                memberIds = this.target_user_ids,
            )
        }

        /**
         * The four fields are passed by position, so their order must match the participant
         * constructor's parameter order: id, name, picture, custom participant id.
         */
        private fun ChannelMember.toDyteParticipant(): DyteParticipant {
            return DyteParticipant(
                this.id,
                this.name,
                this.picture,
                this.custom_participant_id,
            )
        }
    }

    /**
     * An alias for the shared logger object, kept as a field so every method logs through one
     * name.
     */
    private val logger: DyteLogger = DyteLogger
    /**
     * The channel cache. It is written only by loadAllChatChannels and
     * handleChatChannelSocketEvent; create and update calls leave it alone. Its order is the
     * server's order from the last load, followed by channels appended by create events.
     */
    private val channels: MutableList<ChatChannel> = mutableListOf()
    /**
     * Returns the backing list itself, typed read-only, so a caller holding it sees later changes
     * made by socket events.
     */
    override fun getChannels(): List<ChatChannel> = channels

    // Socket events are handled on the controller's scope
    private val chatChannelSocketEventListener = object : SocketServiceEventListener {
        // eventId is ignored. Each event starts its own coroutine, so the order in which events
        // are handled follows the scope's dispatcher.
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            scope.launch {
                handleChatChannelSocketEvent(event, payload)
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order. This block comes after
     * chatChannelSocketEventListener and channels, so both exist before the first subscribe call
     * could deliver an event.
     */
    init {
        socketService.subscribe(ChatChannelSocketEvent.CREATE_CHAT_CHANNEL.id, chatChannelSocketEventListener)
        socketService.subscribe(ChatChannelSocketEvent.UPDATE_CHAT_CHANNEL.id, chatChannelSocketEventListener)
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, chatChannelSocketEventListener)
    }

    /**
     * Returns nothing. Results reach listeners only through onChatChannelsLoaded. Any exception
     * that reaches the outer catch, including one thrown out of emitEvent, is logged and
     * swallowed.
     */
    override suspend fun loadAllChatChannels() {
        try {
            // A null response returns at once, leaving the current channel list untouched.
            val socketResponse =
                socketService.requestResponse(ChatSocketEvent.GET_ALL_CHAT_CHANNELS.id, null)
            if (socketResponse == null) {
                logger.warn("ChatChannelController::loadChatChannels::socket response is null")
                return
            }

            val getAllChatChannelResponse: GetChatChannelResponse
            try {
                // A decode failure also returns before the cache is touched, so the previous list
                // survives.
                getAllChatChannelResponse = GetChatChannelResponse.ADAPTER.decode(socketResponse)
            } catch (e: Exception) {
                logger.warn("ChatChannelController::loadChatChannels::failed to decode getAllChatChannelResponse")
                return
            }

            val chatChannels = mutableListOf<ChatChannel>()
            // Each channel is mapped in its own try. If one of five channels throws, the other
            // four are cached and the failure only produces a warning.
            getAllChatChannelResponse.chat_channels.forEach { socketChatChannel ->
                try {
                    val chatChannel = socketChatChannel.toDyteChatChannel(chatMessageMapper)
                    chatChannels.add(chatChannel)
                } catch (e: Exception) {
                    logger.warn(
                        "ChatChannelController::loadChatChannels::socketChatChannel parsing failed",
                        mapOf("error" to (e.message ?: ""))
                    )
                }
            }

            // The cached list is replaced even when every channel failed to parse.
            val hadChannels = channels.isNotEmpty()
            channels.clear()
            channels.addAll(chatChannels)
            // onChatChannelsLoaded fires when a channel was mapped or an earlier list was cleared;
            // an empty first load tells nothing.
            if (chatChannels.isNotEmpty() || hadChannels) {
                // Listeners receive the live cache, not a snapshot.
                chatChannelEventEmitter.emitEvent { it.onChatChannelsLoaded(channels) }
            }
        } catch (e: Exception) {
            logger.error("ChatChannelController::loadChatChannels::error", e)
        }
    }

    /**
     * Checks run in order: any create permission at all, then permission for the requested
     * visibility, then the name. A caller with NONE and a blank name therefore gets the permission
     * failure. The returned channel is not added to the cache here; only the CREATE_CHAT_CHANNEL
     * handler adds it.
     */
    override suspend fun createChannel(
        name: String,
        memberIds: List<String>,
        displayPictureUrl: String?,
        visibility: ChatChannel.ChannelVisibility,
        isDirectMessage: Boolean
    ): Result<ChatChannel, String> {
        logger.info("ChatChannelController.createChannel")

        if (chatChannelPermissions.createPermission == ChatChannelPermissions.ChatChannelPermission.NONE) {
            logger.warn("ChatChannelController::createChannel::self not allowed to create channel")
            return Result.Failure("Not allowed to create channel")
        }

        // Example: with createPermission PRIVATE and visibility PUBLIC, this check fails with "Not
        // allowed to create public channel". With ALL, both visibility checks pass.
        if (visibility == ChatChannel.ChannelVisibility.PUBLIC &&
            chatChannelPermissions.createPermission != ChatChannelPermissions.ChatChannelPermission.PUBLIC &&
            chatChannelPermissions.createPermission != ChatChannelPermissions.ChatChannelPermission.ALL
        ) {
            logger.warn("ChatChannelController::createChannel::self not allowed to create public channels")
            return Result.Failure("Not allowed to create public channel")
        }

        if (visibility == ChatChannel.ChannelVisibility.PRIVATE &&
            chatChannelPermissions.createPermission != ChatChannelPermissions.ChatChannelPermission.PRIVATE &&
            chatChannelPermissions.createPermission != ChatChannelPermissions.ChatChannelPermission.ALL
        ) {
            logger.warn("ChatChannelController::createChannel::self not allowed to create private channels")
            return Result.Failure("Not allowed to create private channel")
        }

        if (name.isBlank()) {
            logger.warn("ChatChannelController::createChannel::channel name is blank")
            return Result.Failure("Channel name must not be blank")
        }

        // Trimming happens only after the blank check, so "  Team " is sent as "Team".
        val channelName = name.trim()
        // Self is always a member of the created channel
        val uniqueMemberIds = mutableSetOf<String>()
        uniqueMemberIds.addAll(memberIds)
        uniqueMemberIds.add(selfUserId)

        val createChatChannelRequest = CreateChatChannelRequest(
            display_name = channelName,
            target_user_ids = uniqueMemberIds.toList(),
            display_picture_url = displayPictureUrl,
            visibility = visibility.toSocketString(),
            is_direct_message = isDirectMessage,
        )

        val socketResponse: ByteArray?
        try {
            // A thrown exception becomes a Failure carrying its message. A null response is
            // handled separately below.
            socketResponse = socketService.requestResponse(
                ChatChannelSocketEvent.CREATE_CHAT_CHANNEL.id,
                CreateChatChannelRequest.ADAPTER.encode(createChatChannelRequest)
            )
        } catch (e: Exception) {
            logger.error("ChatChannelController::createChannel::socket request failed " + e.message)
            return Result.Failure(e.message ?: "Failed to send create channel request")
        }

        if (socketResponse == null) {
            logger.warn("ChatChannelController::createChannel::socket response is null")
            return Result.Failure("Something went wrong!")
        }

        val createChatChannelResponse: GetChatChannelResponse
        try {
            createChatChannelResponse =
                GetChatChannelResponse.ADAPTER.decode(socketResponse)
        } catch (e: Exception) {
            logger.warn("ChatChannelController::createChannel::failed to decode GetChatChannelResponse")
            return Result.Failure("Invalid response from sever")
        }

        // The reply reuses GetChatChannelResponse. Only its first channel is taken; any extra
        // channels are ignored.
        if (createChatChannelResponse.chat_channels.isEmpty()) {
            logger.info("ChatChannelController::createChannel::response missing created channel")
            return Result.Failure("Invalid response from sever")
        }

        val createdChatChannel =
            createChatChannelResponse.chat_channels[0].toDyteChatChannel(chatMessageMapper)
        return Result.Success(createdChatChannel)
    }

    /**
     * Returns the channel from the server's reply. The cache is replaced only when the matching
     * UPDATE_CHAT_CHANNEL event arrives for an id that is already cached.
     */
    override suspend fun updateChannel(
        channelId: String,
        channelUpdateParams: ChatChannelUpdateParams
    ): Result<ChatChannel, String> {
        logger.info("ChatChannelController.updateChannel")

        // The channel must already be cached, so loadAllChatChannels or a create event must run
        // first; otherwise the result is "Channel not found" before any permission check.
        val channelToUpdate = channels.firstOrNull { it.id == channelId }
            ?: return Result.Failure("Channel not found: $channelId")

        if (chatChannelPermissions.updatePermission == ChatChannelPermissions.ChatChannelPermission.NONE) {
            logger.warn("ChatChannelController::updateChannel::self not allowed to update channel")
            return Result.Failure("Not allowed to update channel")
        }

        // Both the channel's current visibility and the requested one are checked, so a
        // PRIVATE-only updater can't switch a private channel to PUBLIC.
        val requestedVisibility = channelUpdateParams.visibility ?: channelToUpdate.visibility
        // Example: a PRIVATE channel with params.visibility PUBLIC and updatePermission PRIVATE
        // yields the set {PRIVATE, PUBLIC}, which contains PUBLIC, so this returns a Failure. A
        // PUBLIC channel left PUBLIC yields {PUBLIC} and skips the private check.
        if (ChatChannel.ChannelVisibility.PUBLIC in setOf(channelToUpdate.visibility, requestedVisibility) &&
            chatChannelPermissions.updatePermission != ChatChannelPermissions.ChatChannelPermission.PUBLIC &&
            chatChannelPermissions.updatePermission != ChatChannelPermissions.ChatChannelPermission.ALL
        ) {
            logger.warn("ChatChannelController::updateChannel::self not allowed to update public channels")
            return Result.Failure("Not allowed to update public channel")
        }

        if (ChatChannel.ChannelVisibility.PRIVATE in setOf(channelToUpdate.visibility, requestedVisibility) &&
            chatChannelPermissions.updatePermission != ChatChannelPermissions.ChatChannelPermission.PRIVATE &&
            chatChannelPermissions.updatePermission != ChatChannelPermissions.ChatChannelPermission.ALL
        ) {
            logger.warn("ChatChannelController::updateChannel::self not allowed to update private channels")
            return Result.Failure("Not allowed to update private channel")
        }

        // Every null field in channelUpdateParams falls back to the cached value, so the request
        // always carries the full channel state. A null also means "keep", so a field can't be
        // cleared to null through these params.
        val updateChatChannelRequest = UpdateChatChannelRequest(
            chat_channel_id = channelToUpdate.id,
            display_name = channelUpdateParams.displayName ?: channelToUpdate.displayName,
            target_user_ids = channelUpdateParams.memberIds ?: channelToUpdate.memberIds,
            display_picture_url = channelUpdateParams.displayPictureUrl
                ?: channelToUpdate.displayPictureUrl,
            visibility = channelUpdateParams.visibility?.toSocketString()
                ?: channelToUpdate.visibility.toSocketString(),
        )

        val socketResponse: ByteArray?
        try {
            socketResponse = socketService.requestResponse(
                ChatChannelSocketEvent.UPDATE_CHAT_CHANNEL.id,
                UpdateChatChannelRequest.ADAPTER.encode(updateChatChannelRequest)
            )
        } catch (e: Exception) {
            logger.error("ChatChannelController::updateChannel::socket request failed " + e.message)
            return Result.Failure(e.message ?: "Failed to send update channel request")
        }

        if (socketResponse == null) {
            logger.warn("ChatChannelController::updateChannel::socket response is null")
            return Result.Failure("Something went wrong!")
        }

        val updateChatChannelResponse: GetChatChannelResponse
        try {
            updateChatChannelResponse =
                GetChatChannelResponse.ADAPTER.decode(socketResponse)
        } catch (e: Exception) {
            logger.warn("ChatChannelController::updateChannel::failed to decode GetChatChannelResponse")
            return Result.Failure("Invalid response from sever")
        }

        if (updateChatChannelResponse.chat_channels.isEmpty()) {
            logger.info("ChatChannelController::updateChannel::response missing updated channel")
            return Result.Failure("Invalid response from sever")
        }

        // Only the first channel in the reply is used, as in createChannel.
        val updatedChatChannel =
            updateChatChannelResponse.chat_channels[0].toDyteChatChannel(chatMessageMapper)
        return Result.Success(updatedChatChannel)
    }

    /**
     * Returns the members as participant objects, or a Failure on a blank id, a send error, a null
     * reply or a decode error.
     */
    override suspend fun getChannelMembers(channelId: String): Result<List<DyteParticipant>, String> {
        logger.info("ChatChannelController.getChannelMembers")

        // The blank id is rejected before anything is encoded or sent.
        if (channelId.isBlank()) {
            logger.warn("ChatChannelController::getChannelMembers::channel id is blank")
            return Result.Failure("channel id is blank")
        }

        val getChannelMembersRequest = GetChatChannelRequest(channelId)

        val socketResponse: ByteArray?
        try {
            socketResponse = socketService.requestResponse(
                ChatChannelSocketEvent.GET_CHANNEL_MEMBERS.id,
                GetChatChannelRequest.ADAPTER.encode(getChannelMembersRequest)
            )
        } catch (e: Exception) {
            logger.error("ChatChannelController::getChannelMembers::socket request failed " + e.message)
            return Result.Failure(e.message ?: "Failed to request channel members from server")
        }

        // As in create and update, a null or undecodable response is a Failure.
        if (socketResponse == null) {
            logger.warn("ChatChannelController::getChannelMembers::socket response is null")
            return Result.Failure("Something went wrong!")
        }

        val getChatChannelMembersResponse: GetChatChannelMembersResponse
        try {
            getChatChannelMembersResponse =
                GetChatChannelMembersResponse.ADAPTER.decode(socketResponse)
        } catch (e: Exception) {
            logger.warn("ChatChannelController::getChannelMembers::failed to decode GetChatChannelMembersResponse")
            return Result.Failure("Invalid response from sever")
        }

        // An empty channel_members list yields Success with an empty list, not a Failure.
        val channelMembers = getChatChannelMembersResponse.channel_members.map { it.toDyteParticipant() }
        return Result.Success(channelMembers)
    }

    /**
     * Returns nothing. A blank channel id or message ends the call silently after an info log, and
     * send errors are logged rather than rethrown.
     */
    override suspend fun sendTextMessageToChannel(channelId: String, message: String) {
        logger.info("ChatChannelController.sendTextMessageToChannel")

        if (channelId.isBlank()) {
            logger.info("ChatChannelController::sendTextMessageToChannel::channelId is blank")
            return
        }

        // Only blankness is checked; a non-blank message is sent as given, without trimming.
        if (message.isBlank()) {
            logger.info("ChatChannelController::sendTextMessageToChannel::message is blank")
            return
        }

        try {
            sendMessageToChannelViaSocketService(
                channelId = channelId,
                messageType = MessageType.TEXT,
                messagePayload = message,
            )
        } catch (e: Exception) {
            logger.error("ChatChannelController::sendTextMessageToChannel::socket request failed " + e.message)
        }
    }

    /**
     * Steps run in order: resolve the URI to a platform file, check its MIME type, upload, then
     * send the upload location as an IMAGE payload. A failure at any step logs and returns without
     * sending.
     */
    override suspend fun sendImageMessageToChannel(channelId: String, imageUri: Uri) {
        logger.info("ChatChannelController.sendImageMessageToChannel")

        if (channelId.isBlank()) {
            logger.info("ChatChannelController::sendImageMessageToChannel::channelId is blank")
            return
        }

        val imageFile = platformFileProvider.getPlatformFile(imageUri)
        if (imageFile == null) {
            logger.error("ChatChannelController::sendImageMessageToChannel::failed to read image content from given URI")
            return
        }

        // Example: a file whose mimeType is "image/gif" stops here, before any upload.
        if (imageFile.mimeType !in ACCEPTED_IMAGE_TYPES) {
            logger.error("ChatChannelController::sendImageMessageToChannel::unsupported image type " + imageFile.mimeType)
            return
        }

        // The upload is awaited before sending. An UploadFailed result logs its reason and sends
        // no message.
        when (val uploadImageResult = chatFileUploader.uploadFile(imageFile)) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                val imageGetLocation = uploadImageResult.getLocation
                try {
                    sendMessageToChannelViaSocketService(
                        channelId = channelId,
                        messageType = MessageType.IMAGE,
                        messagePayload = imageGetLocation,
                    )
                } catch (e: Exception) {
                    logger.error("ChatChannelController::sendImageMessageToChannel::socket request failed " + e.message)
                }
            }
            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                logger.error("ChatChannelController::sendImageMessageToChannel::" + uploadImageResult.reason)
            }
        }
    }

    /**
     * Works like sendImageMessageToChannel, but it has no MIME type filter and sends a JSON
     * description of the file instead of a bare location.
     */
    override suspend fun sendFileMessageToChannel(channelId: String, fileUri: Uri) {
        logger.info("ChatChannelController.sendFileMessageToChannel")

        if (channelId.isBlank()) {
            logger.info("ChatChannelController::sendFileMessageToChannel::channelId is blank")
            return
        }

        val file = platformFileProvider.getPlatformFile(fileUri)
        if (file == null) {
            logger.error("ChatChannelController::sendFileMessageToChannel::failed to read file content from given URI")
            return
        }

        when (val uploadFileResult = chatFileUploader.uploadFile(file)) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                val fileGetLocation = uploadFileResult.getLocation
                try {
                    // The FILE payload carries the upload location together with the file's name
                    // and size, so receivers get the name and size without reading the file.
                    val messagePayload = SocketServiceFileMessage(
                        fileGetLocation,
                        file.name,
                        file.size,
                    )
                    // Serialization sits inside the same try as the send, so an encoding error is
                    // logged the same way as a socket error.
                    val jsonMessagePayload = Json.encodeToString(
                        SocketServiceFileMessage.serializer(),
                        messagePayload
                    )
                    sendMessageToChannelViaSocketService(
                        channelId = channelId,
                        messageType = MessageType.FILE,
                        messagePayload = jsonMessagePayload,
                    )
                } catch (e: Exception) {
                    logger.error("ChatChannelController::sendFileMessageToChannel::socket request failed " + e.message)
                }
            }
            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                logger.error("ChatChannelController::sendFileMessageToChannel::" + uploadFileResult.reason)
            }
        }
    }

    /**
     * Uses send rather than requestResponse, so no reply is decoded here. Any exception propagates
     * to the calling send method, which catches and logs it.
     */
    private suspend fun sendMessageToChannelViaSocketService(
        channelId: String,
        messageType: MessageType,
        messagePayload: String
    ) {
        val sendChatMessageToChannelRequest = SendChatMessageToChannelRequest(
            chat_channel_id = channelId,
            chat_message_type = messageType.type,
            chat_message_payload = messagePayload,
        )

        socketService.send(
            ChatSocketEvent.SEND_MESSAGE_TO_CHANNEL.id,
            SendChatMessageToChannelRequest.ADAPTER.encode(sendChatMessageToChannelRequest),
        )
    }

    /**
     * Called from the listener's coroutine with the raw event id and payload. Each branch decodes
     * the payload, updates the cache, then emits one event. A null payload, a decode error or an
     * empty result returns without emitting.
     */
    fun handleChatChannelSocketEvent(event: Int, payload: ByteArray?) {
        when (event) {
            ChatChannelSocketEvent.CREATE_CHAT_CHANNEL.id -> {
                if (payload == null) {
                    return
                }

                val createChatChannelResponse: GetChatChannelResponse
                try {
                    createChatChannelResponse = GetChatChannelResponse.ADAPTER.decode(payload)
                } catch (e: Exception) {
                    logger.warn("ChatChannelController::handle CREATE_CHAT_CHANNEL event::failed to decode GetChatChannelResponse")
                    return
                }

                if (createChatChannelResponse.chat_channels.isEmpty()) {
                    logger.info("ChatChannelController::handle CREATE_CHAT_CHANNEL event::response missing created channel")
                    return
                }

                // Only the first channel in the event is used.
                val createdChatChannel =
                    createChatChannelResponse.chat_channels[0].toDyteChatChannel(chatMessageMapper)
                // A channel already in the list (the same event twice, or after a reload) is not
                // added again.
                if (channels.none { it.id == createdChatChannel.id }) channels.add(createdChatChannel)
                // The event fires even when the channel was already cached and not re-added.
                chatChannelEventEmitter.emitEvent {
                    it.onChatChannelCreated(createdChatChannel, channels)
                }
            }
            ChatChannelSocketEvent.UPDATE_CHAT_CHANNEL.id -> {
                if (payload == null) {
                    return
                }

                val updateChatChannelResponse: GetChatChannelResponse
                try {
                    updateChatChannelResponse = GetChatChannelResponse.ADAPTER.decode(payload)
                } catch (e: Exception) {
                    logger.warn("ChatChannelController::handle UPDATE_CHAT_CHANNEL event::failed to decode GetChatChannelResponse")
                    return
                }

                if (updateChatChannelResponse.chat_channels.isEmpty()) {
                    logger.info("ChatChannelController::handle UPDATE_CHAT_CHANNEL event::response missing updated channel")
                    return
                }

                val updatedChatChannel =
                    updateChatChannelResponse.chat_channels[0].toDyteChatChannel(chatMessageMapper)
                // An update for an id that is not cached, for example a channel never loaded, is
                // dropped without emitting an event.
                val updatedChannelIndex = channels.indexOfFirst { it.id == updatedChatChannel.id }
                if (updatedChannelIndex == -1) {
                    return
                }

                channels[updatedChannelIndex] = updatedChatChannel
                chatChannelEventEmitter.emitEvent {
                    it.onChatChannelUpdated(updatedChatChannel, channels)
                }
            }
            ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id -> {
                if (payload == null) {
                    return
                }

                val sendChatMessageToRoomResponse: SendChatMessageToRoomResponse
                try {
                    sendChatMessageToRoomResponse =
                        SendChatMessageToRoomResponse.ADAPTER.decode(payload)
                } catch (e: Exception) {
                    logger.warn("ChatChannelController::handle SEND_MESSAGE_TO_ROOM event::failed to decode SendChatMessageToRoomResponse")
                    return
                }

                // A response without a message ends handling here.
                val chatMessage = sendChatMessageToRoomResponse.message ?: return
                // Only messages sent to a channel are handled here
                if (chatMessage.channel_id.isNullOrBlank()) {
                    return
                }

                val chatMessageInChannel = chatMessageMapper.toDyteChatMessage(chatMessage)
                // The lookup uses channelId from the mapped message rather than the raw field
                // checked above.
                val channelIndex = channels.indexOfFirst { it.id == chatMessageInChannel.channelId }
                if (channelIndex == -1) {
                    return
                }

                val channel = channels[channelIndex]
                // Every matching channel message raises the unread count by one, for example from
                // 3 to 4, and sets it as latestMessage. All other fields are kept.
                val updatedChannel = channel.copy(
                    latestMessage = chatMessageInChannel,
                    unreadMessageCount = channel.unreadMessageCount + 1L
                )
                channels[channelIndex] = updatedChannel
                chatChannelEventEmitter.emitEvent {
                    it.onNewChatChannelMessage(updatedChannel, chatMessageInChannel, channels)
                }
            }
            else -> {
                // Any other event id only produces an info log. Only the three ids subscribed in
                // init reach this method through the listener.
                logger.info("ChatChannelController::handleChatChannelSocketEvent::invalid event $event")
            }
        }
    }
}
