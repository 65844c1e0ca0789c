package io.evbenor.core.plugins

import io.evbenor.core.feat.DytePlugin

/**
 * Told when a plugin's web page asks the app for a file.
 */
internal interface PluginFileProvider {
    /**
     * The plugin is passed so the chosen file can go back through its uploadFile.
     */
    suspend fun onFileRequest(plugin: DytePlugin)
}
