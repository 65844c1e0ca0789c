/*
 * Wraps one meeting plugin: it holds the plugin's descriptive fields and config, creates a single
 * web view for it on first request, and relays traffic in both directions. Messages and file
 * requests from the web view are forwarded on the coroutine scope to a host meeting and a file
 * provider, which setHostMeeting and setFileProvider supply; while either is null, those events
 * are dropped. Outgoing messages, uploads and sendData payloads go to the stored web view on the
 * main dispatcher. State queries and local enable or disable delegate to the plugin model in the
 * scope's context. disableLocal blanks and discards the view, so the next getPluginView call
 * builds a fresh one.
 */
package io.evbenor.core.feat

import android.webkit.WebView
import io.evbenor.core.Result
import io.evbenor.core.ThreadSafeMap
import io.evbenor.core.network.models.PluginConfig
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.DytePluginFile
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.IDyteWebView
import io.evbenor.core.platform.IDyteWebViewListener
import io.evbenor.core.plugins.PluginFileProvider
import io.evbenor.core.plugins.PluginHostMeeting
import io.evbenor.core.plugins.PluginMessage
import io.evbenor.core.plugins.PluginModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class DytePlugin(
    /**
     * Unique ID of Plugin
     */
    val id: String,
    /**
     * Name of Plugin used for displaying purposes
     */
    val name: String,
    /**
     * Description about plugin
     */
    val description: String,
    /**
     * Picture of the Plugin used for displaying purpose
     */
    val picture: String,
    val isPrivate: Boolean,
    val staggered: Boolean,

    /**
     * Base URL of Plugin
     */
    val baseURL: String,
    private val scope: CoroutineScope,
    private val webViewProvider: IDytePlatformUtilsProvider,
    internal val pluginModel: PluginModel,
    val config: PluginConfig,
) {
    private var hostMeeting: PluginHostMeeting? = null
    private var fileProvider: PluginFileProvider? = null

    private val webViews: ThreadSafeMap<String, IDyteWebView> = ThreadSafeMap()

    /*
    Returns new instance of WebView if no already instance of WebView present
    else returns the existing one
     */
    fun getPluginView(): WebView {
        // On a miss, the block creates the view, initializes it with this plugin, attaches the
        // listener and loads urlToLoad only when that is non-null. It then stores the view under
        // the default key and returns the stored entry, so later calls reuse it.
        return (webViews.getOrElse(KEY_DEFAULT_WEBVIEW) {
            val webView = webViewProvider.createWebView()
            DyteLogger.info("DytePlugin::setPlugin::$name::${config.accessControl}")
            webView.initializeWebView(this)
            webView.setListener(webViewListener)
            pluginModel.urlToLoad?.let {
                webView.loadURL(it)
            }
            webViews[KEY_DEFAULT_WEBVIEW] = webView
            webViews.getValue(KEY_DEFAULT_WEBVIEW)
        }).getWebView()
    }

    private fun removePluginView() {
        webViews.remove(KEY_DEFAULT_WEBVIEW)
    }

    /**
     * Each callback launches on the scope and uses a safe call, so an event that arrives before
     * the host meeting or file provider is set, or after clear, is ignored.
     */
    private val webViewListener = object : IDyteWebViewListener {
        override fun onWebViewMessage(message: JsonObject) {
            scope.launch {
                hostMeeting?.onPluginMessage(this@DytePlugin.id, PluginMessage(message))
            }
        }

        override fun onFileRequest() {
            scope.launch {
                fileProvider?.onFileRequest(this@DytePlugin)
            }
        }
    }

    /**
     * Allows user to know if current plugin is active and participants be able to interact with it
     */
    fun isActive(): Boolean {
        // runBlocking blocks the calling thread until the model answers within the scope's
        // context, which makes this call synchronous for callers.
        return runBlocking {
            withContext(scope.coroutineContext) {
                pluginModel.getActive()
            }
        }
    }

    /**
     * ID of the participant who enabled the plugin, or null.
     */
    fun getEnabledBy(): String? {
        return runBlocking {
            withContext(scope.coroutineContext) {
                pluginModel.getEnabledBy()
            }
        }
    }

    /**
     * Used to send Message to WebView of Plugin
     */
    internal fun submitMessage(message: PluginMessage) {
        // Web view calls run on the main dispatcher. If getPluginView has not created a view yet,
        // or disableLocal removed it, the message is silently dropped.
        scope.launch(Dispatchers.Main) {
            webViews[KEY_DEFAULT_WEBVIEW]?.submitEvent(message.message)
        }
    }

    /**
     * Activate Plugin.
     */
    fun activate() {

        scope.launch {
            // The staggered flag is passed through to the host meeting unchanged.
            hostMeeting?.activatePlugin(id, staggered)
        }
    }

    /**
     * Deactivate Plugin
     */
    fun deactivate() {
        scope.launch {
            hostMeeting?.deactivatePlugin(id)
        }

    }

    /**
     * Uploads a file to the plugin's WebView.
     */
    fun uploadFile(file: DytePluginFile) {
        scope.launch(Dispatchers.Main) {
            webViews[KEY_DEFAULT_WEBVIEW]?.uploadFile(file)
        }
    }

    /**
     * Sends an event with its data to the plugin.
     */
    fun sendData(eventName: String, data: Any?) {
        scope.launch {
            val sendDataPayload =
                pluginModel.formatSendDataPayload(eventName, data) ?: return@launch
            submitMessage(sendDataPayload)
        }
    }

    internal suspend fun enableLocal(enabledBy: String): Result<Unit, Exception> {
        return withContext(scope.coroutineContext) {
            pluginModel.enableLocal(enabledBy)
        }
    }

    internal suspend fun disableLocal(): Result<Unit, Exception> {
        return withContext(scope.coroutineContext) {
            val result = pluginModel.disableLocal()
            // The view is switched to a blank page on the main dispatcher before its listener is
            // removed and the map entry is dropped. The model's result is returned whatever state
            // the view was in.
            withContext(Dispatchers.Main) {
                webViews[KEY_DEFAULT_WEBVIEW]?.loadURL(EMPTY_PAGE_URL)
            }
            //remove listener before removing underneath web view
            webViews[KEY_DEFAULT_WEBVIEW]?.removeListener()
            removePluginView()
            result
        }
    }

    internal fun setHostMeeting(hostMeeting: PluginHostMeeting) {
        // The assignment runs inside the scope's context, and the caller is blocked until it
        // completes.
        runBlocking(scope.coroutineContext) {
            this@DytePlugin.hostMeeting = hostMeeting
        }
    }

    internal fun setFileProvider(fileProvider: PluginFileProvider) {
        runBlocking(scope.coroutineContext) {
            this@DytePlugin.fileProvider = fileProvider
        }
    }

    internal suspend fun clear() {
        // Nulling both references turns later listener events and activate or deactivate calls
        // into no-ops until new ones are set.
        withContext(scope.coroutineContext) {
            hostMeeting = null
            fileProvider = null
        }
    }

    companion object {
        /**
         * This is the key for the only web view the map ever holds.
         */
        private const val KEY_DEFAULT_WEBVIEW = "default"
        private const val EMPTY_PAGE_URL = "about:blank"
    }
}
