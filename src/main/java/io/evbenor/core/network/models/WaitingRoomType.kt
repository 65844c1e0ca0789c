package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * When a participant with this preset waits before joining: never, until a host accepts, or until
 * a host is in the meeting. Travels as the constant's name.
 */
@Serializable
enum class WaitingRoomType {
    /**
     * Renaming a constant changes the wire value, so presets carrying the old name stop decoding.
     */
    SKIP,
    ON_HOST_ACCEPT,
    ON_HOST_ENTRY,
}
