/*
 * Lists the recording states and converts each one to and from a lowercase string; toMap wraps
 * that string in a map under the key "state".
 */
package io.evbenor.core.controllers

enum class DyteRecordingState {
    IDLE, STARTING, RECORDING, PAUSED, STOPPING;

    fun toMap(): Map<String, String> {
        val strState = when (this) {
            DyteRecordingState.IDLE -> "idle"
            DyteRecordingState.STARTING -> "starting"
            DyteRecordingState.RECORDING -> "recording"
            DyteRecordingState.PAUSED -> "paused"
            DyteRecordingState.STOPPING -> "stopping"
        }

        // The map always holds one entry; for example, PAUSED gives {state=paused}.
        return hashMapOf("state" to strState)
    }


    companion object {
        /**
         * Takes the bare state string, not a map. Any unmatched string falls back to IDLE,
         * including different capitalization, so "RECORDING" returns IDLE rather than failing.
         */
        fun fromMap(stage: String): DyteRecordingState {
            return when (stage) {
                "idle" -> IDLE
                "starting" -> STARTING
                "recording" -> RECORDING
                "paused" -> PAUSED
                "stopping" -> STOPPING
                else -> IDLE
            }
        }
    }

}
