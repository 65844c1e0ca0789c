/*
 * Wraps one WebView per instance and passes JSON both ways. A page message is parsed into a
 * JsonObject for the listener, and an app payload is run in the page as a window.postMessage call.
 * initializeWebView has to run before a page loads for PluginBridge to exist there; its plugin
 * argument is not read. Page messages that arrive with no listener set are dropped.
 */
package io.evbenor.core.platform

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.evbenor.core.feat.DytePlugin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * A plugin's page in an android.webkit.WebView. The page reaches the app through the JavaScript
 * object `PluginBridge` (`postMessage(json)`, `requestFile()`); the app reaches the page through
 * `window.postMessage`.
 */
internal class DyteAndroidWebView(context: Context) : IDyteWebView {
    private val webView = WebView(context)
    private var listener: IDyteWebViewListener? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun initializeWebView(dytePlugin: DytePlugin) {
        webView.settings.javaScriptEnabled = true
        // The bridge object is reachable only from script, hence JavaScript is enabled first.
        webView.addJavascriptInterface(Bridge(), BRIDGE_NAME)
    }

    override fun submitEvent(payload: JsonObject) {
        // The payload's JSON text is inlined as a script literal with target origin '*', and no
        // result callback is taken.
        webView.evaluateJavascript("window.postMessage($payload, '*');", null)
    }

    override fun loadURL(url: String) {
        webView.loadUrl(url)
    }

    override fun getWebView(): WebView = webView

    override fun setListener(listener: IDyteWebViewListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    /**
     * The file goes to the page as a message whose content is the file's bytes in Base64.
     */
    override fun uploadFile(dytePluginFile: DytePluginFile) {
        submitEvent(buildJsonObject {
            put("type", FILE_MESSAGE_TYPE)
            put("name", dytePluginFile.name)
            put("mimeType", dytePluginFile.mimeType)
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            put("content", Base64.encodeToString(dytePluginFile.content, Base64.NO_WRAP))
        })
    }

    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            // Runs on the WebView's bridge thread, not the main thread. Text that is not a JSON
            // object throws while parsing, before the listener sees it.
            listener?.onWebViewMessage(Json.parseToJsonElement(message).jsonObject)
        }

        @JavascriptInterface
        fun requestFile() {
            listener?.onFileRequest()
        }
    }

    private companion object {
        const val BRIDGE_NAME = "PluginBridge"
        const val FILE_MESSAGE_TYPE = "fileUpload"
    }
}
