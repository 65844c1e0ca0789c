/*
 * Holds one poll vote and converts it to and from the map form that DytePollOption nests under its
 * "votes" key.
 */
package io.evbenor.core.feat

/**
 * One vote on a poll option: who cast it.
 */
data class DytePollVote(
    val userId: String,
    val name: String,
) {
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "userId" to userId,
            "name" to name,
        )
    }

    companion object {
        /**
         * Throws when userId or name is missing or is not a String.
         */
        fun fromMap(map: Map<String, Any>): DytePollVote {
            return DytePollVote(
                userId = map["userId"] as String,
                name = map["name"] as String,
            )
        }
    }
}
