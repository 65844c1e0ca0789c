package io.evbenor.core.network.info

/**
 * What kind of recording bot a participant is; NONE for people.
 */
enum class RecorderType {
    /**
     * Both preset mappers set isRecorder exactly when the type is not NONE.
     */
    NONE,
    RECORDER,
    LIVESTREAMER,
}
