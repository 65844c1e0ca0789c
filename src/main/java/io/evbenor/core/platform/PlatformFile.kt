package io.evbenor.core.platform

/**
 * A file read whole into memory, as the platform resolves it from a path or a URI. mimeType is
 * null when the platform cannot tell it.
 */
class PlatformFile(
    val name: String,
    val content: ByteArray,
    val size: Long,
    val mimeType: String?,
)
