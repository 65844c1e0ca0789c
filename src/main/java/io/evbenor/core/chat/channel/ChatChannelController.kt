package io.evbenor.core.chat.channel

import android.net.Uri
import io.evbenor.core.Result
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.ChatChannelUpdateParams
import io.evbenor.core.models.DyteParticipant

/**
 * Chat channels of a CHAT meeting: the loaded channel list, channel create and update, members,
 * and messages sent to a channel. Failures come back as a String.
 */
internal interface ChatChannelController {

    fun getChannels(): List<ChatChannel>

    /**
     * Controller calls this after each join that leaves the self in the room, before the app hears
     * of the join.
     */
    suspend fun loadAllChatChannels()

    suspend fun createChannel(
        name: String,
        memberIds: List<String>,
        displayPictureUrl: String?,
        visibility: ChatChannel.ChannelVisibility,
        isDirectMessage: Boolean
    ): Result<ChatChannel, String>

    suspend fun updateChannel(
        channelId: String,
        channelUpdateParams: ChatChannelUpdateParams
    ): Result<ChatChannel, String>

    suspend fun getChannelMembers(channelId: String): Result<List<DyteParticipant>, String>

    /**
     * The send calls return nothing: unlike create, update and members, they give the caller no
     * failure value.
     */
    suspend fun sendTextMessageToChannel(channelId: String, message: String)

    suspend fun sendImageMessageToChannel(channelId: String, imageUri: Uri)

    suspend fun sendFileMessageToChannel(channelId: String, fileUri: Uri)
}
