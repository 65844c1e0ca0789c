package io.evbenor.core.socket.events

/**
 * Request types sent to the room node; [type] is the "type" field of the request envelope
 * `{"type": <type>, "payload": <json>}`. The room node answers a request with the same type string.
 */
enum class OutboundMeetingEventType(val type: String) {
    /**
     * The room node matches on the string, so renaming a constant leaves the wire unchanged, while
     * editing a string changes the request sent.
     */
    GET_ROOM_STATE("GET_ROOM_STATE"),
    GET_ROUTER_RTP_CAPABILITIES("GET_ROUTER_RTP_CAPABILITIES"),
    JOIN_ROOM("JOIN_ROOM"),
    CREATE_WEB_RTC_TRANSPORT("CREATE_WEB_RTC_TRANSPORT"),
    CONNECT_WEB_RTC_TRANSPORT("CONNECT_WEB_RTC_TRANSPORT"),
    PRODUCE("PRODUCE"),
    PAUSE_PRODUCER("PAUSE_PRODUCER"),
    RESUME_PRODUCER("RESUME_PRODUCER"),
    CLOSE_PRODUCER("CLOSE_PRODUCER"),
    MUTE_SELF_AUDIO("MUTE_SELF_AUDIO"),
    UN_MUTE_SELF_AUDIO("UN_MUTE_SELF_AUDIO"),
    GET_CHAT_MESSAGES("GET_CHAT_MESSAGES"),
    SEND_CHAT_MESSAGE("SEND_CHAT_MESSAGE"),
    GET_POLLS("GET_POLLS"),
    NEW_POLL("NEW_POLL"),
    VOTE_POLL("VOTE_POLL"),
    ADD_ROOM_PLUGIN("ADD_ROOM_PLUGIN"),
    REMOVE_ROOM_PLUGIN("REMOVE_ROOM_PLUGIN"),
    REQUEST_TO_JOIN_STAGE("REQUEST_TO_JOIN_STAGE"),
    WITHDRAW_REQUEST_TO_JOIN_STAGE("WITHDRAW_REQUEST_TO_JOIN_STAGE"),
    START_PRESENTING("START_PRESENTING"),
    STOP_PRESENTING("STOP_PRESENTING"),
    REMOVE_PEER_FROM_STAGE("REMOVE_PEER_FROM_STAGE"),
    ACCEPT_PRESENTING_REQUEST("ACCEPT_PRESENTING_REQUEST"),
    REJECT_PRESENTING_REQUEST("REJECT_PRESENTING_REQUEST"),
    ROOM_MESSAGE("ROOM_MESSAGE"),
    KICK_PEER("KICK_PEER"),
    DISABLE_PEER_AUDIO("DISABLE_PEER_AUDIO"),
    DISABLE_PEER_VIDEO("DISABLE_PEER_VIDEO"),
    PIN_PEER("PIN_PEER"),
    UNPIN_PEER("UNPIN_PEER"),

    /**
     * Plugin messages are looked up by the type the plugin gives; these carry a plugin's data and
     * events to the room, which hands them to the other peers as the inbound types of the same
     * names.
     */
    PLUGIN_DATA("PLUGIN_DATA"),
    /**
     * Inbound, PLUGIN_DATA and PLUGIN_EVENT both decode to WebSocketPluginEvent, and listeners
     * tell them apart by event type.
     */
    PLUGIN_EVENT("PLUGIN_EVENT"),
}
