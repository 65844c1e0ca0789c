package io.evbenor.core

/**
 * Codes for refused local audio and video changes, in the 2000 range. DyteError falls back to the
 * description when no message is given.
 */
enum class SelfErrorCodes(val code: Int, val description: String) {
    /**
     * There are three causes per medium: the meeting does not support it, the device permission is
     * missing, or the participant is not allowed to produce it.
     */
    Audio_Prod_Not_Supported(code = 2000, description = "Audio is not supported in this meeting"),

    Audio_Not_Permitted(code = 2001, description = "Microphone permission not granted"),

    Audio_Not_Allowed(code = 2002, description = "Not permitted to produce audio"),

    Video_Prod_Not_Supported(code = 2003, description = "Video is not supported in this meeting"),

    Video_Not_Permitted(code = 2004, description = "Camera permission not granted"),

    Video_Not_Allowed(code = 2005, description = "Not permitted to produce video"),
}
