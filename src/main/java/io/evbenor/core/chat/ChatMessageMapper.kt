/*
 * Converts a socket ChatMessage into a text, image or file chat model, chosen by payload_type. A
 * text payload becomes the message body and an image payload becomes the link. A file payload is
 * parsed as a JSON object for name, size and link. The time of every kind comes from parseTime,
 * and a failed conversion there becomes an IllegalStateException. An unknown payload type throws
 * UnsupportedOperationException, so callers get either a complete message or an exception.
 */
package io.evbenor.core.chat

import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.platform.IDytePlatformUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import socket.chat.ChatMessage

/**
 * Every mapped message gets read = false and pluginId = null, whoever the sender is.
 */
internal class ChatMessageMapper(private val platformUtils: IDytePlatformUtils) {

    fun toDyteChatMessage(socketChatMessage: ChatMessage): DyteChatMessage {
        return when (socketChatMessage.payload_type) {
            MessageType.TEXT.type -> {
                DyteTextMessage(
                    userId = socketChatMessage.user_id,
                    displayName = socketChatMessage.display_name,
                    read = false,
                    pluginId = null,
                    message = socketChatMessage.payload,
                    time = parseTime(socketChatMessage.created_at)
                        ?: throw IllegalStateException("Message time is null"),
                    channelId = socketChatMessage.channel_id,
                )
            }
            MessageType.IMAGE.type -> {
                DyteImageMessage(
                    userId = socketChatMessage.user_id,
                    displayName = socketChatMessage.display_name,
                    read = false,
                    pluginId = null,
                    link = socketChatMessage.payload,
                    time = parseTime(socketChatMessage.created_at)
                        ?: throw IllegalStateException("Message time is null"),
                    channelId = socketChatMessage.channel_id,
                )
            }
            MessageType.FILE.type -> {
                // This throws if the payload is not a JSON object. getValue throws if name, size
                // or link is absent, and .long throws unless size is an integer; for example
                // {"name":"a.pdf","size":2048,...} gives size 2048.
                val fileMessagePayload = Json.parseToJsonElement(socketChatMessage.payload).jsonObject
                DyteFileMessage(
                    name = fileMessagePayload.getValue("name").jsonPrimitive.content,
                    userId = socketChatMessage.user_id,
                    displayName = socketChatMessage.display_name,
                    read = false,
                    pluginId = null,
                    size = fileMessagePayload.getValue("size").jsonPrimitive.long,
                    link = fileMessagePayload.getValue("link").jsonPrimitive.content,
                    time = parseTime(socketChatMessage.created_at)
                        ?: throw IllegalStateException("Message time is null"),
                    channelId = socketChatMessage.channel_id,
                )
            }
            else -> { throw UnsupportedOperationException("Message type ${socketChatMessage.payload_type} not supported") }
        }
    }

    /**
     * created_at is in seconds and is scaled to milliseconds before formatting, so 5 becomes 5000.
     * Any exception from the platform formatter becomes null, which the callers above turn into an
     * IllegalStateException.
     */
    private fun parseTime(t: Long): String? {
        return try {
            platformUtils.getUserDisplayableTime(t * 1000)
        } catch (e: Exception) {
            null
        }
    }
}
