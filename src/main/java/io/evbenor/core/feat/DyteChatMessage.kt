/*
 * Holds the fields that every chat message shares, which the file, image and text subclasses
 * extend. encodeDyteChatMessage flattens any message into a string-keyed map. It always writes the
 * common fields, even when they are null, and then adds extra fields based on the message's
 * runtime type.
 */
package io.evbenor.core.feat

/**
 * @suppress
 */

open class DyteChatMessage(
    val userId: String,
    val displayName: String,
    val read: Boolean,
    val pluginId: String?,
    val type: DyteMessageType,
    val time: String,
    val channelId: String?,
)

/**
 * Encodes a [DyteChatMessage] instance type to a [Map].
 *
 * @param message The [DyteChatMessage] to be encoded.
 * @return The encoded [Map].
 */
fun encodeDyteChatMessage(message: DyteChatMessage): Map<String, Any?> {
    /**
     * A HashMap is used, so key order is not kept.
     */
    val chatMessageMap = HashMap<String, Any?>()

    chatMessageMap["displayName"] = message.displayName
    chatMessageMap["type"] = message.type.name
    chatMessageMap["read"] = message.read
    /**
     * The user id is stored under the key "user", not "userId".
     */
    chatMessageMap["user"] = message.userId
    chatMessageMap["pluginId"] = message.pluginId
    chatMessageMap["time"] = message.time
    chatMessageMap["channelId"] = message.channelId
    /**
     * The type checks run in order and only one branch applies. For example, an image message
     * gives the seven common keys plus "link", while an unmatched subtype gives only the seven
     * common keys.
     */
    if (message is DyteFileMessage) {
        chatMessageMap["name"] = message.name
        chatMessageMap["link"] = message.link
        chatMessageMap["size"] = message.size
    } else if (message is DyteTextMessage) {
        chatMessageMap["message"] = message.message
    } else if (message is DyteImageMessage) {
        chatMessageMap["link"] = message.link
    }

    return chatMessageMap
}
