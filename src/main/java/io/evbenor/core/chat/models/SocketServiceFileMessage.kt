package io.evbenor.core.chat.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON payload of a file chat message on the socket service: `{"link", "name", "size"}`,
 * the keys the receiving side reads back. Build it with named arguments,
 * `SocketServiceFileMessage(url = ..., fileName = ..., fileSize = ...)`; the positional order is
 * (link, name, size).
 */
@Serializable
internal data class SocketServiceFileMessage(
    @SerialName("link") val url: String,
    @SerialName("name") val fileName: String,
    @SerialName("size") val fileSize: Long,
)
