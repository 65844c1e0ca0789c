/*
 * Meeting-level error codes whose descriptions DyteError's single-argument constructor copies into
 * its message; the numbers skip 1001 and 1004.
 */
package io.evbenor.core

enum class MeetingErrorCodes(val code: Int, val description: String) {
    Invalid_Auth_Token(code = 1000, description = "Invalid auth token"),

    Meeting_Init_Failed(code = 1002, description = "Failed to initialize meeting"),

    Invalid_Base_Url(code = 1003, description = "Invalid base url"),

    Join_Room_Failed(code = 1005, description = "Failed to join room"),

    Unknown_Error(code = 4000, description = "Something went wrong"),
}
