// Stand-in for the maker's socket-service client: its settings.
package io.evbenor.sockrates.client

/**
 * Client settings. With [shouldPingPong] the client sends WebSocket pings at a fixed interval and
 * drops the connection when the pongs stop.
 */
data class SockratesConfiguration(val shouldPingPong: Boolean)
