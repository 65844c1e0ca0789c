/*
 * Initializes the controller's SFU utilities, picking the init call from the useHive flag.
 */
package io.evbenor.core.controllers

import io.evbenor.core.media.IDyteHive
import io.evbenor.core.media.IDyteMediaSoupUtils

internal fun initSfuUtils(controller: Controller) {
    // If _sfuUtils does not implement the interface matching this flag, the cast throws
    // ClassCastException.
    if (controller.useHive) {
        (controller._sfuUtils as IDyteHive).init()
    } else {
        (controller._sfuUtils as IDyteMediaSoupUtils).init(controller)
    }
}
