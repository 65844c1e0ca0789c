/*
 * Callback object that only logs that audio and video permissions are not available.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger

internal object PermissionsDenied : () -> Unit {
    override operator fun invoke() {
        DyteLogger.info("we do not have access to audio/video permissions")
    }
}
