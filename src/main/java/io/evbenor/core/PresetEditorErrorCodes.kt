package io.evbenor.core

/**
 * Codes for recording actions refused by the preset or failed on the server, in the 3000 range.
 */
enum class PresetEditorErrorCodes(val code: Int, val description: String) {
    /**
     * Codes run from 3000 to 3005 in declaration order; callers should compare the code, not the
     * description text.
     */
    Record_Permission_Not_Given(code = 3000, description = "Permission denied"),

    No_Active_Recording_Found(code = 3001, description = "No active recording found"),

    Recording_Start_Exception(code = 3002, description = "Failed to start recording"),

    Recording_Pause_Exception(code = 3003, description = "Failed to pause recording"),

    Recording_Resume_Exception(code = 3004, description = "Failed to resume recording"),

    Recording_Stop_Exception(code = 3005, description = "Failed to stop recording"),
}
