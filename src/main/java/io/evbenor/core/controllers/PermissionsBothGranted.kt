/*
 * Callback object that only logs that audio and video permissions are both granted.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger

internal object PermissionsBothGranted : () -> Unit {
    override operator fun invoke() {
        DyteLogger.info("both audio and video permissions are granted")
    }
}
