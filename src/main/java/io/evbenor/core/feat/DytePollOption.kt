package io.evbenor.core.feat

/**
 * One option of a poll. count is the server's tally and is kept as given, apart from the votes
 * listed (which may be hidden).
 */
data class DytePollOption(
    val text: String,
    val votes: List<DytePollVote>,
    val count: Int,
) {
    /**
     * Keys match those read by fromMap, the form DytePollMessage.toMap nests.
     */
    fun toMap(): Map<String, Any> {
        // Votes are nested as maps, so the whole option round-trips through fromMap.
        return hashMapOf(
            "text" to text,
            "votes" to votes.map { it.toMap() },
            "count" to count,
        )
    }

    companion object {
        /**
         * A missing or mistyped key throws on its cast. count must be an Int, so a Long or Double
         * value fails.
         */
        fun fromMap(map: Map<String, Any>): DytePollOption {
            return DytePollOption(
                text = map["text"] as String,
                votes = (map["votes"] as List<Map<String, Any>>).map { DytePollVote.fromMap(it) },
                count = map["count"] as Int,
            )
        }
    }
}
