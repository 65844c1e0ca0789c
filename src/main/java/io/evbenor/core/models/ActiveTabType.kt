package io.evbenor.core.models

/**
 * Kind of the tab synced as active across the meeting: a screen share or a plugin.
 */
enum class ActiveTabType {
    /**
     * Adding a constant makes exhaustive when expressions over this enum stop compiling.
     */
    SCREENSHARE,
    PLUGIN,
}
