/*
 * Reports whether a WebSocket connection state is anything other than Connected.
 */
package io.evbenor.core.controllers

import io.evbenor.sockrates.client.WebSocketConnectionState

internal suspend fun isNotConnected(
    state: WebSocketConnectionState
): Boolean {
    return state != WebSocketConnectionState.Connected
}
