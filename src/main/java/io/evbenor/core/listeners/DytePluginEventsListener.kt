/*
 * Plugin callbacks with empty default bodies; plugin messages carry an event name and untyped data
 * that may be null.
 */
package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePlugin

interface DytePluginEventsListener : ExternalEventListener {
  fun onPluginActivated(plugin: DytePlugin) {}

  fun onPluginDeactivated(plugin: DytePlugin) {}

  fun onPluginMessage(plugin: DytePlugin, eventName: String, data: Any?) {}

  fun onPluginFileRequest(plugin: DytePlugin) {}
}
