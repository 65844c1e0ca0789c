/*
 * Wraps a no-argument callback so that invoking the object simply fires it.
 */
package io.evbenor.core.controllers

private class NotifyRoomJoinedCallback(val onRoomJoinedCallback: () -> Unit) {
    suspend operator fun invoke() {
        onRoomJoinedCallback()
    }
}
