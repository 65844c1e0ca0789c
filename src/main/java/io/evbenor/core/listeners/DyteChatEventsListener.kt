/*
 * Chat callbacks with empty default bodies, for one new message or a list of messages.
 */
package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteChatMessage

interface DyteChatEventsListener : ExternalEventListener {
  fun onNewChatMessage(message: DyteChatMessage) {}

  fun onChatUpdates(messages: List<DyteChatMessage>) {}
}
