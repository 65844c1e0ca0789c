/*
 * Returns the container's sfuUtils cast to IDyteHive on each invoke, throwing ClassCastException
 * for other implementations.
 */
package io.evbenor.core.controllers

import io.evbenor.core.media.IDyteHive

internal class HiveUtilsProvider(private val controllerContainer: IControllerContainer) :
    () -> IDyteHive {
    override fun invoke(): IDyteHive {
        return controllerContainer.sfuUtils as IDyteHive
    }
}
