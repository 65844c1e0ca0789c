package io.evbenor.core.media

/**
 * The kinds of self producer; a producer is kept under its type's `toString()`.
 */
enum class ProducerType {
    /**
     * Producers are stored under these names, so renaming an entry changes their key.
     */
    CAM,
    MIC,
    SCREENSHARE_VIDEO,
    SCREENSHARE_AUDIO,
}
