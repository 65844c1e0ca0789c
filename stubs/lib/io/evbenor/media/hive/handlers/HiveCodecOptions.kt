// Stand-in for the maker's SFU media client: the codec a producer sends with.
package io.evbenor.media.hive.handlers

/** The [codec] to send with ("VP8", "opus") and its format [parameters], if any. */
class HiveCodecOptions(val codec: String, val parameters: Map<String, String>?)
