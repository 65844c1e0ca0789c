package io.evbenor.core.models

/**
 * Plain participant details, without state or actions: a chat channel member, or an entry of the
 * meeting's full participant list.
 */
data class DyteParticipant(
    val id: String,
    val name: String,
    val picture: String?,
    val customParticipantId: String?,
)
