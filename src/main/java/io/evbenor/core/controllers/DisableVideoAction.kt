/*
 * Forwards a video-disable request to the self controller inside controllerContainer.
 */
package io.evbenor.core.controllers

internal suspend fun HiveController.disableVideoAction() {
    controllerContainer.selfController.disableVideo()
}
