package io.evbenor.core.controllers

import io.evbenor.core.ControllerScopeProvider

/**
 * Parent of the meeting controllers: holds the container they reach each other through and, from
 * [ControllerScopeProvider], the controller's own [serialScope].
 */
internal abstract class BaseController(val controllerContainer: IControllerContainer) :
    ControllerScopeProvider() {

    /**
     * Called by [Controller] once the controller is built; subclasses register their listeners
     * here.
     */
    open fun init() {
    }
}
