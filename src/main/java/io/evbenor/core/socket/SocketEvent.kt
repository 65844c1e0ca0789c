/*
 * Event name strings for connection, errors, messages, reconnection attempts and ping or pong
 * heartbeats.
 */
package io.evbenor.core.socket

const val EVENT_CONNECT = "connect"
const val EVENT_DISCONNECT = "disconnect"
const val EVENT_ERROR = "error"
const val EVENT_MESSAGE = "message"
const val EVENT_CONNECT_ERROR = "connect_error"
const val EVENT_RECONNECT = "reconnect"
const val EVENT_RECONNECT_ERROR = "reconnect_error"
const val EVENT_RECONNECT_ATTEMPT = "reconnect_attempt"
const val EVENT_RECONNECT_FAILED = "reconnect_failed"
const val EVENT_PING = "ping"
const val EVENT_PONG = "pong"
