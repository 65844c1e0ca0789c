/*
 * Keeps a registry of known plugins keyed by id and the subset that is active, and is the host
 * meeting and file provider each plugin talks back to. Public activate and deactivate calls check
 * the local permissions on the controller's scope, then hand off to subclass `addPlugin` and
 * `removePlugin`. The shared enable and disable helpers move plugins in and out of the active map,
 * then notify listeners and the event controller. Plugin messages and file requests are forwarded
 * to listeners.
 */
package io.evbenor.core.plugins

import io.evbenor.core.Result
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal abstract class PluginsController(
    protected val scope: CoroutineScope,
    internal val selfPluginsPermissions: PluginPermissions,
    protected val pluginsInternalRoomJoinListenerStore: PluginsInternalRoomJoinListenerStore,
    private val eventController: IEventController,
    plugins: List<DytePlugin>,
): EventEmitter<DytePluginEventsListener>(), PluginHostMeeting,
    PluginFileProvider, PluginsInternalRoomJoinListener {

    /**
     * Filled once in `init`; if two plugins share an id, the later one replaces the earlier in
     * this map.
     */
    protected val _allPlugins = mutableMapOf<String, DytePlugin>()
    /**
     * Changed only by the enable and disable helpers below, after the plugin's local call
     * succeeds.
     */
    val _activePlugins = mutableMapOf<String, DytePlugin>()

    /**
     * Every passed plugin is wired back to this controller, including one later dropped from the
     * map by a duplicate id.
     */
    init {
        plugins.forEach {
            _allPlugins[it.id] = it
            it.setHostMeeting(this)
            it.setFileProvider(this)
        }

    }

    /**
     * Returns a new list each call, so it does not change while a caller iterates it.
     */
    val allPlugins: List<DytePlugin>
        get() = _allPlugins.values.toList()


    val activePlugins: List<DytePlugin>
        get() = _activePlugins.values.toList()

    val logger = DyteLogger

    override suspend fun onRoomJoined() {
        // Runs on the plugins' scope, and the join waits for it, so an activation after the join
        // is not undone by this older list; a failure while loading is only logged, so joining the
        // room never fails because of plugins.
        try {
            withContext(scope.coroutineContext) { loadActivePlugins() }
        } catch (e: Exception) {
            logger.error("DytePlugin::loadActivePlugins::failure", e)
        }
    }

    /**
     * On room joined
     */
    @Throws(Exception::class)
    protected abstract suspend fun loadActivePlugins()


    /**
     * Activate Plugin by pluginId.
     */
    override suspend fun activatePlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception> =
        withContext(scope.coroutineContext) {
            // A missing permission is returned as a `Failure` rather than thrown, and `addPlugin`
            // is not reached.
            if (!selfPluginsPermissions.canLaunch) {
                logger.error("DytePlugin::activatePlugin::failure permission denied")
                return@withContext Result.Failure(UnsupportedOperationException("Not permitted to activate plugin"))
            }

            return@withContext addPlugin(pluginId = pluginId, staggered = staggered)
        }

    /**
     * Deactivate plugins by pluginId.
     */
    override suspend fun deactivatePlugin(pluginId: String) = withContext(scope.coroutineContext){
        // Same pattern as activation, checked against `canClose` instead of `canLaunch`.
        if (!selfPluginsPermissions.canClose) {
            logger.error("DytePlugin::deactivatePlugin::failure permission denied")
            return@withContext Result.Failure(UnsupportedOperationException("Not permitted to deactivate plugin"))
        }

        return@withContext removePlugin(pluginId)
    }

    protected abstract suspend fun addPlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception>

    protected abstract suspend fun removePlugin(pluginId: String): Result<Unit, Exception>

    override suspend fun onFileRequest(plugin: DytePlugin) = withContext(scope.coroutineContext){
        // A request from a plugin that is not active is ignored without any event.
        if (_activePlugins.containsKey(plugin.id)) {
            emitEvent { it.onPluginFileRequest(plugin) }
        }
    }

    /**
     * Not run on the controller's scope; an unknown or inactive id is silently ignored.
     */
    fun submitEventToPlugin(pluginId: String, payload: JsonObject){
        _activePlugins[pluginId]?.submitMessage(PluginMessage(payload))
    }

    /**
     * Ids missing from `_allPlugins` are ignored. On a failed `enableLocal` nothing changes and no
     * events fire.
     */
    protected suspend fun enablePluginLocallyAndNotify(pluginId: String, enabledBy: String) {
        val plugin = _allPlugins[pluginId] ?: return
        val result = plugin.enableLocal(enabledBy)
        if (result is Result.Success) {
            // The map is updated before notifying, so the `activePlugins` snapshot sent in the
            // update event already includes this plugin.
            _activePlugins[plugin.id] = plugin
            emitEvent { it.onPluginActivated(plugin) }
            eventController.triggerEvent(DyteEventType.OnPluginsUpdates(activePlugins = activePlugins))
        }
    }

    protected suspend fun disablePluginLocallyAndNotify(pluginId: String) {
        // Only active plugins can be disabled, so a second call for the same id returns at once.
        val plugin = _activePlugins[pluginId] ?: return
        val result = plugin.disableLocal()
        if (result is Result.Success) {
            _activePlugins.remove(plugin.id)
            emitEvent { it.onPluginDeactivated(plugin) }
            eventController.triggerEvent(DyteEventType.OnPluginsUpdates(activePlugins = activePlugins))
        }
    }

    /**
     * Clears every known plugin.
     */
    internal open suspend fun onCleared() = withContext(scope.coroutineContext){
        // Clears every known plugin whether or not it is active; neither map is emptied here.
        _allPlugins.values.forEach { it.clear() }
    }

    /**
     * Expects an `eventName` string and an optional `data` element. For example,
     * `{"eventName":"x"}` reaches listeners as `("x", null)`, and a payload without `eventName` is
     * only logged.
     */
    fun sendCustomPluginEventToParent(plugin: DytePlugin, eventPayload: JsonObject){
        val eventName = eventPayload["eventName"]?.jsonPrimitive?.content
        if(eventName == null){
            logger.info("DytePlugin::sendCustomPluginEventToParent::error Event name is null")
            return
        }
        val eventDataJsonElement = eventPayload["data"]
        if(eventDataJsonElement == null){
            emitEvent { it.onPluginMessage(plugin, eventName, null) }
            return
        }
        // If `data` cannot be deserialized, the error is logged and no event is emitted.
        val eventData = try {
            JsonUtils.deserialize(eventDataJsonElement)
        } catch (e: Exception){
            logger.info("DytePlugin::sendCustomPluginEventToParent::error ${e.message}")
            return
        }
        emitEvent { it.onPluginMessage(plugin, eventName, eventData) }
    }

}
