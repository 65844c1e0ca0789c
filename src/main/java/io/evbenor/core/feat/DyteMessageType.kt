package io.evbenor.core.feat

/**
 * Kind of a chat message, one per DyteChatMessage subclass.
 */
enum class DyteMessageType {
    /**
     * DyteTextMessage always passes TEXT.
     */
    TEXT,
    IMAGE,
    FILE,
}
