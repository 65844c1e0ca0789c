package io.evbenor.core.observability

/**
 * One queued log entry. attrs holds the message under "message" and any extra attributes.
 */
internal data class DyteLog(
    val level: LogSeverity,
    val time: Long,
    val id: Int,
    val attrs: Map<String, String?>,
) {
    /**
     * Flat form for the upload: the attributes plus "level", "time" and "id" as text, which
     * override attributes of the same name.
     */
    fun asMap(): Map<String, String?> {
        // The right-hand map wins on duplicate keys, so an attribute named "id" is replaced by the
        // entry's id.
        return attrs + mapOf(
            "level" to level.name,
            "time" to time.toString(),
            "id" to id.toString(),
        )
    }
}
