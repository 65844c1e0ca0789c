/*
 * Checks two Utils helpers: initials made from a display name, and the meeting id read from an
 * auth token's payload.
 */
package io.evbenor.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UtilsTest {
    /**
     * Builds a three-part token, each part base64url without padding, so only the payload part
     * affects decodeAuthToken.
     */
    private fun token(payload: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("{\"alg\":\"none\"}", payload, "sig").joinToString(".") {
            encoder.encodeToString(it.toByteArray())
        }
    }

    @Test
    fun initialsTakeFirstAndLastWordOrFirstTwoLetters() {
        // A double space still yields first and last word; a single word gives its first two
        // letters, one letter gives itself, blank gives NN.
        assertEquals("AL", Utils.getInitialsFromName("ada  king lovelace"))
        assertEquals("BO", Utils.getInitialsFromName(" bob "))
        assertEquals("X", Utils.getInitialsFromName("x"))
        assertEquals("NN", Utils.getInitialsFromName("   "))
    }

    @Test
    fun authTokenGivesMeetingIdOnlyWhenItCarriesOne() {
        assertEquals("m-42", Utils.decodeAuthToken(token("{\"meetingId\":\"m-42\",\"participantId\":\"p\"}")))
        assertNull(Utils.decodeAuthToken(token("{\"participantId\":\"p\"}")))
        assertNull(Utils.decodeAuthToken("no-dots-here"))
    }
}
