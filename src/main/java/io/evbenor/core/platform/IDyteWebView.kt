/*
 * Declares a plugin web view: initialize it with a DytePlugin, load a URL, send JSON events and
 * upload files, and attach or detach one listener.
 */
package io.evbenor.core.platform

import android.webkit.WebView
import io.evbenor.core.feat.DytePlugin
import kotlinx.serialization.json.JsonObject

interface IDyteWebView {
    fun submitEvent(payload: JsonObject)
    fun initializeWebView(dytePlugin: DytePlugin)
    fun loadURL(url: String)
    fun getWebView(): WebView
    fun setListener(listener: IDyteWebViewListener)
    fun removeListener()
    fun uploadFile(dytePluginFile: DytePluginFile)
}
