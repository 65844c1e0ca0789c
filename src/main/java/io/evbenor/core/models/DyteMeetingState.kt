package io.evbenor.core.models

/**
 * State of the meeting as seen through DyteMeta.
 */
enum class DyteMeetingState {
    /**
     * Constant names are CamelCase, unlike the other enums here; name lookups are case-sensitive.
     */
    NotInitialised,
    Initialised,
    Joined,
    Left,
}
