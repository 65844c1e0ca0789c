/*
 * Chat error codes 5000 and 5001, both described as a permission denial.
 */
package io.evbenor.core

enum class ChatErrorCodes(val code: Int, val description: String) {
    Chat_Not_Supported(code = 5000, description = "Permission denied"),

    Chat_Files_Not_Supported(code = 5001, description = "Permission denied"),
}
