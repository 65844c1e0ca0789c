/*
 * Holds one poll's values and flattens them into a map keyed by property name, with the options as
 * a list of each option's own map.
 */
package io.evbenor.core.feat

data class DytePollMessage internal constructor(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<DytePollOption>
) {
    fun toMap(): Map<String, Any> {
        // HashMap keeps no key order.
        val map: MutableMap<String, Any> = HashMap()
        map["id"] = id
        map["question"] = question
        map["anonymous"] = anonymous
        map["hideVotes"] = hideVotes
        map["createdBy"] = createdBy
        map["options"] = options.map { option -> option.toMap() }
        return map
    }
}
