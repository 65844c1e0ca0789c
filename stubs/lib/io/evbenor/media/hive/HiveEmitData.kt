// Stand-in for the maker's SFU media client: the events its objects emit and the messages of its
// data channels.
package io.evbenor.media.hive

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** An event on an `observer` or `externalObserver` flow: its name and its data. */
data class HiveEmitData(val eventName: String, val data: Any? = null)

/** Connection states of a transport. */
enum class HiveConnectionState { Connected, Disconnected, Failed, Closed }

/** A JSON message on a data channel: its [type] and its fields. */
@Serializable
data class DCMessage(val type: String, val payload: Map<String, JsonElement>)
