package io.evbenor.core.network.info

/**
 * The media path of the meeting: the socket-service media server (the room data's `useHive` is
 * true) or mediasoup over the room node.
 */
enum class DyteMediaRoomType {
    /**
     * A null useHive counts as false, so it selects MEDIASOUP.
     */
    HIVE,
    MEDIASOUP,
}
