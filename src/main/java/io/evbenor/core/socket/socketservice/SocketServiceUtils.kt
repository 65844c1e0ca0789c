/*
 * Assigns numeric ids to socket events in three enum groups, and each enum constant computes its
 * id once at construction from its slug. Media events use generateMediaEventId, which sets bit 24.
 * Preset and room events use generateSocketEventId, which puts a group base in the upper 16 bits.
 * The resulting ranges do not overlap: room 0–43, preset 327680–327681, media from 16777216 up.
 */
package io.evbenor.core.socket.socketservice

internal object SocketServiceUtils {

    enum class MediaEvent(slug: Int) {
        UNKNOWN(slug = 0),


        CREATE_WEBRTC_TRANSPORT(slug = 1),
        PRODUCE(slug = 2),
        CONSUME(slug = 3),
        TOGGLE_PRODUCER(slug = 4),
        TOGGLE_CONSUMER(slug = 5),
        CLOSE_PRODUCER(slug = 6),
        CLOSE_CONSUMER(slug = 7),

        JOIN_ROOM(0x10),
        LEAVE_ROOM(0x11),
        SELECTED_PEER(0x12),
        GLOBAL_PIN_PEER(0x13),

        SELF_JOIN_COMPLETE(0x14),

        PEER_JOINED_BROADCAST(0x19),
        PEER_LEAVE_BROADCAST(0x1a),
        PEER_PRODUCER_CREATE_BROADCAST(0x1b),
        PEER_PRODUCER_TOGGLE_BROADCAST(0x1c),
        PEER_PRODUCER_CLOSE_BROADCAST(0x1d),
        GLOBAL_PEER_PIN_BROADCAST(0x1e),
        RECORDING_STARTED_BROADCAST(0x1f),
        RECORDING_STOPPED_BROADCAST(0x20),
        MEDIA_ROOM_TERMINATION_BROADCAST(0x24),

        SELECTED_PEER_DIFF(0x28),

        //Renegotiation
        RENEGOTIATE_SESSION_DESCRIPTION(50),

        //In-room enforcements
        KICK_PEER(90),
        KICK_ALL(91),
        HOST_CONTROL_PEER(93),
        HOST_CONTROL_ALL_PEERS(94);

        val id = generateMediaEventId(slug)
    }

    /**
     * This is parsed as (1 shl 24) or slug because infix calls associate left, so JOIN_ROOM gives
     * 0x1000010. Every slug here stays below bit 24, so the OR acts as addition.
     */
    fun generateMediaEventId(slug: Int): Int {
        return 1 shl 24 or slug
    }


    enum class PresetEvent(slug: Int) {

        GET_USER_PRESET(slug = 0),
        UPDATE_USER_PRESET(slug = 1);

        /**
         * Base must stay declared above id, because properties initialize in declaration order and
         * id reads base. UPDATE_USER_PRESET gives (5 shl 16) + 1 = 327681.
         */
        private val base: Int = 0x0005
        val id = generateSocketEventId(base, slug)
    }

    /**
     * The slug is added onto the shifted base, so slugs must stay below 65536 to leave the base
     * bits intact.
     */
    fun generateSocketEventId(eventBase: Int, slug: Int): Int {
        return (eventBase shl 16) + slug
    }

    enum class RoomEvent(slug: Int) {

        GET_PEER_INFO(slug = 0), UPDATE_PEER_INFO(slug = 1),
        GET_ROOM_PEERS_INFO(slug = 2),

        JOIN_ROOM(slug = 3), LEAVE_ROOM(slug = 4), GET_ROOM_INFO(slug = 5), UPDATE_ROOM_INFO(slug = 6),

        CLOSE_ROOM(slug = 7),

        STARTED(slug = 8), STOPPED(slug = 9), ERRORED(slug = 10), GET_STAGE_PEERS(slug = 11), GET_STAGE_REQUESTS(
            slug = 12
        ),
        REQUEST_STAGE_ACCESS(slug = 13), CANCEL_STAGE_REQUEST(slug = 14), GRANT_STAGE_REQUEST(slug = 15),
        DENY_STAGE_REQUEST(slug = 16), ROOM_PEER_COUNT(slug = 17), JOIN_STAGE(slug = 18), LEAVE_STAGE(slug = 19),

        GET_ALL_ADDED_PARTICIPANTS(slug = 28), BROADCAST_MESSAGE(slug = 29), KICK(slug = 30), KICK_ALL(slug = 31),
        GET_WAITING_ROOM_REQUESTS(slug = 33), ACCEPT_WAITING_ROOM_REQUESTS(slug = 34),
        WAITING_ROOM_REQUEST_ACCEPTED(slug = 35), DENY_WAITING_ROOM_REQUESTS(slug = 36),
        WAITING_ROOM_REQUEST_REJECTED(slug = 37), PEER_STAGE_STATUS_UPDATE(slug = 38),

        //Recording
        RECORDING_STARTED(slug = 40),
        RECORDING_STOPPED(slug = 41),
        RECORDING_PAUSED(slug = 42),

        GET_ROOM_STAGE_STATE(slug = 43);

        /**
         * With base 0, each room id equals its slug; for example, KICK is 30. The same
         * declaration-order rule as in PresetEvent applies.
         */
        private val base = 0
        val id = generateSocketEventId(base, slug)
    }
}
