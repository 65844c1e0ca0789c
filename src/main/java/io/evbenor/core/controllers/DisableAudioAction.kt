/*
 * Forwards an audio-disable request to the self controller inside controllerContainer.
 */
package io.evbenor.core.controllers

internal suspend fun HiveController.disableAudioAction() {
    controllerContainer.selfController.disableAudio()
}
