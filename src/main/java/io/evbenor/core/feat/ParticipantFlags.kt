package io.evbenor.core.feat

/**
 * Flags the server sets on a participant. hiddenInWebinar is set nowhere yet (always false).
 */
data class ParticipantFlags(
    val recorder: Boolean,
    val hiddenParticipant: Boolean,
    val hiddenInWebinar: Boolean,
) {
    /**
     * Keys mirror the property names, and all three are always present.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "recorder" to recorder,
            "hiddenParticipant" to hiddenParticipant,
            "hiddenInWebinar" to hiddenInWebinar,
        )
    }
}
