package io.evbenor.core.models

/**
 * Whether a preset lets the participant produce a kind of media. Entry names match the preset's
 * strings, which are read with valueOf.
 */
enum class DyteMediaPermission {
    /**
     * Renaming a constant makes valueOf on preset strings throw IllegalArgumentException.
     */
    ALLOWED,
    NOT_ALLOWED,
    CAN_REQUEST,
}
