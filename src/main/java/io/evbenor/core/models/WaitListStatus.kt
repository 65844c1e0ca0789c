package io.evbenor.core.models

/**
 * Where the local user stands in the meeting's waiting room; NONE when it was never waitlisted.
 */
enum class WaitListStatus {
    /**
     * NONE differs from ACCEPTED: the user never went through the waiting room at all.
     */
    NONE,
    WAITING,
    ACCEPTED,
    REJECTED,
}
