package io.evbenor.core.listeners

import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.feat.DyteChatMessage

/**
 * Chat channel callbacks default to no-ops. Each passes the full, updated channel list as well.
 */
interface DyteChatChannelEventsListener : ExternalEventListener {
  fun onChatChannelsLoaded(chatChannels: List<ChatChannel>) {}

  fun onChatChannelCreated(chatChannel: ChatChannel, chatChannels: List<ChatChannel>) {}

  fun onChatChannelUpdated(chatChannel: ChatChannel, chatChannels: List<ChatChannel>) {}

  /**
   * [chatChannel] is the channel [message] arrived in; [chatChannels] is the updated list.
   */
  fun onNewChatChannelMessage(
    chatChannel: ChatChannel,
    message: DyteChatMessage,
    chatChannels: List<ChatChannel>
  ) {}
}
