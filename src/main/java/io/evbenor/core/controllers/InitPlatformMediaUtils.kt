/*
 * Initializes the controller's platform media utilities through its platform utils provider.
 */
package io.evbenor.core.controllers

internal fun initPlatformMediaUtils(controller: Controller) {
    controller.platformUtilsProvider.mediaUtils.init()
}
