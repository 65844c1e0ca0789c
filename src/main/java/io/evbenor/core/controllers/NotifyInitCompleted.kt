/*
 * Runs the optional init-completed callback; with a null callback nothing happens.
 */
package io.evbenor.core.controllers

internal fun notifyInitCompleted(onInitCompleted: (() -> Unit)?) =
    onInitCompleted?.invoke()
