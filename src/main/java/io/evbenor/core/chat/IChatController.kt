/*
 * Defines the contract that chat controllers implement: loading and listing messages and channels,
 * sending text, image and file messages to lists of peer ids, and paginated history. Image and
 * file sends each come in Uri and path overloads. Send failures come back as a DyteError inside
 * Result, while pagination reports its error as a String.
 */
package io.evbenor.core.chat

import android.net.Uri
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.feat.DyteChatMessage

internal interface IChatController {

    /**
     * The returned list is mutable, so callers can change whatever list the controller hands out.
     */
    fun getMessages(): MutableList<DyteChatMessage>

    fun getChannels(): List<ChatChannel>

    fun setRoomUUID(uuid: String)

    suspend fun loadChatMessages()

    suspend fun sendMessageToPeers(
        message: String,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    suspend fun sendImageMessageToPeers(
        imageUri: Uri,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    suspend fun sendImageMessageToPeers(
        imagePath: String,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    suspend fun sendFileMessageToPeers(
        fileUri: Uri,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    suspend fun sendFileMessageToPeers(
        filePath: String,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    /**
     * channelId is nullable, so one call shape serves both channel-scoped and unscoped history.
     */
    suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean,
        channelId: String?
    ): Result<GetMessagesResult, String>
}
