package io.evbenor.core

/**
 * Codes for room-node socket requests that got no usable reply, in the 7000 range.
 */
enum class SocketErrorCode(val code: Int, val description: String) {
    /**
     * Null means the reply was null; Timeout means no reply came in time.
     */
    Get_Socket_Response_Is_Null(code = 7000, description = "Socket response is null"),

    Get_Socket_Response_Timeout(code = 7001, description = "Socket response timed out"),
}
