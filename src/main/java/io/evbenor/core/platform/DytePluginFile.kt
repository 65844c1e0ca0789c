package io.evbenor.core.platform

/**
 * A file the app hands to a plugin, through DytePlugin.uploadFile, for its web view to receive.
 */
class DytePluginFile(
    val name: String,
    val content: ByteArray,
    val mimeType: String?,
)
