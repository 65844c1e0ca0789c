package io.evbenor.core.chat.models

import io.evbenor.core.feat.DyteChatMessage

/**
 * One page of chat history.
 *
 * @param next whether the server holds more messages past this page
 */
data class GetMessagesResult(
    val messages: List<DyteChatMessage>,
    val next: Boolean,
)
