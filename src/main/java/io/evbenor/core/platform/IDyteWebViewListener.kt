package io.evbenor.core.platform

import kotlinx.serialization.json.JsonObject

/**
 * What a plugin's web view reports back: messages the page posts, and its asks for a file.
 */
interface IDyteWebViewListener {
    /**
     * On Android this is called on the WebView's bridge thread, not the main thread.
     */
    fun onWebViewMessage(message: JsonObject)

    fun onFileRequest()
}
