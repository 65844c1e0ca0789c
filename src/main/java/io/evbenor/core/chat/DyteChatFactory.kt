/*
 * Builds a DyteChat from meeting configuration. One single-thread coroutine scope and one file
 * uploader are created per call and shared by the message controller, the optional channel
 * controller and DyteChat itself. The message controller is chosen by the chat server string. The
 * channel controller exists only for chat-type meetings that have both channel permissions and an
 * event emitter.
 */
package io.evbenor.core.chat

import io.evbenor.core.chat.channel.ChatChannelController
import io.evbenor.core.chat.channel.DefaultChatChannelController
import io.evbenor.core.chat.roomnode.ChatRoomNodeController
import io.evbenor.core.chat.socketservice.ChatSocketServiceController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.network.info.ChatChannelPermissions
import io.evbenor.core.network.info.ChatMessagePermissions
import io.evbenor.core.network.info.PrivateChatPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext

internal class DyteChatFactory(
    private val selfUserId: String,
    private val selfDisplayName: String,
    private val selfParticipant: DyteSelfParticipant,
    private val participants: DyteRoomParticipants,
    private val privateChatPermissions: PrivateChatPermissions,
    private val chatChannelPermissions: ChatChannelPermissions?,
    private val chatMessagePermissions: ChatMessagePermissions?,
    private val roomNodeSocket: RoomNodeSocketService,
    private val sockratesSocketService: SockratesSocketService,
    private val apiBaseUrl: String,
    private val platformUtilsProvider: IDytePlatformUtilsProvider,
    private val socketIoMessageResponseParser: ISocketMessageResponseParser,
    private val meetingType: DyteMeetingType,
    private val roomUUID: String,
    private val chatChannelEventEmitter: EventEmitter<DyteChatChannelEventsListener>?
) {

    fun create(chatSocketServer: String): DyteChat {
        // newSingleThreadContext starts a dedicated thread, so each call to create adds its own
        // chat thread.
        val scope = CoroutineScope(newSingleThreadContext("DyteChat"))
        // Both controllers share this uploader, so uploads from either one go under the same room
        // UUID.
        val fileUploader = DefaultChatFileUploader(roomUUID, PresignedUrlApiService(apiBaseUrl))
        // This is an exact string match. Any other value, including a different letter case,
        // selects the room-node controller.
        val chatController: BaseChatController = if (chatSocketServer == "socket-service") {
            DyteLogger.info("DyteChat::create::using socket-service-chat")
            // The socket-service variant takes the participant list and the Sockrates socket. The
            // room-node variant instead takes the self id, the display name and the response
            // parser.
            ChatSocketServiceController(
                platformUtilsProvider,
                selfParticipant,
                privateChatPermissions.canSendText,
                privateChatPermissions.canSendFiles,
                participants,
                sockratesSocketService,
                fileUploader,
                scope
            )
        } else {
            DyteLogger.info("DyteChat::create::using room-node-chat")
            ChatRoomNodeController(
                platformUtilsProvider,
                selfParticipant,
                privateChatPermissions.canSendText,
                privateChatPermissions.canSendFiles,
                selfUserId,
                selfDisplayName,
                roomNodeSocket,
                socketIoMessageResponseParser,
                fileUploader,
                scope
            )
        }

        // All three conditions must hold. For example, a CHAT meeting whose chatChannelPermissions
        // is null gets no channel controller, and DyteChat receives null.
        val chatChannelController: ChatChannelController? = if (meetingType == DyteMeetingType.CHAT && chatChannelPermissions != null && chatChannelEventEmitter != null) {
            DefaultChatChannelController(
                selfUserId,
                chatChannelPermissions,
                fileUploader,
                platformUtilsProvider.platformUtils,
                sockratesSocketService,
                ChatMessageMapper(platformUtilsProvider.platformUtils),
                chatChannelEventEmitter,
                scope
            )
        } else {
            null
        }

        return DyteChat(chatController, chatChannelController, scope)
    }
}
