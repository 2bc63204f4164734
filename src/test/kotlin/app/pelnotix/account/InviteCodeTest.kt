/*
 * Checks codeFromText, which finds an invite code in a label or in a link's c parameter, and
 * inviteMessage, which builds the shareable text. A valid code here is eight uppercase characters
 * that avoid the confusable 1 and O.
 */
package app.pelnotix.account

import app.pelnotix.core.account.LANDING_URL
import app.pelnotix.core.account.codeFromText
import app.pelnotix.core.account.inviteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reading a code out of pasted text (LoginScreen's paste) and the message sent with a code. */
class InviteCodeTest {
    @Test
    fun labelledCodeWithEitherColon() {
        // Both the ASCII colon and the full-width colon are accepted after the label, spaces may
        // follow the colon, and text after the code is ignored.
        assertEquals("AB3K7M9P", codeFromText("你的邀请码:AB3K7M9P，别外传"))
        assertEquals("AB3K7M9P", codeFromText("邀请码：  AB3K7M9P"))
    }

    @Test
    fun linkParameter() {
        // The c parameter is found among other query parameters.
        assertEquals("AB3K7M9P", codeFromText("$LANDING_URL/?x=1&c=AB3K7M9P"))
    }

    @Test
    fun labelWinsOverLink() {
        // When a text holds both a link and a label, the labelled code is the one returned.
        assertEquals("ZZZZ2222", codeFromText("$LANDING_URL/?c=AB3K7M9P 邀请码：ZZZZ2222"))
    }

    @Test
    fun confusableLettersLowercaseAndShortCodesAreNotCodes() {
        // The 1 and O are confusable characters and are not allowed in a code; lowercase and a
        // seven-character value are rejected as well, and null input gives null.
        assertNull(codeFromText("邀请码：AB1K7M9P"))
        assertNull(codeFromText("邀请码：AB3K7MOP"))
        assertNull(codeFromText("邀请码：ab3k7m9p"))
        assertNull(codeFromText("?c=AB3K7M9"))
        assertNull(codeFromText(null))
    }

    @Test
    fun messageNamesInviterAndCarriesCodeInLinkAndLabel() {
        val msg = inviteMessage("AB3K7M9P", "阿梅")
        assertTrue(msg.startsWith("阿梅 邀请你"))
        assertTrue(msg.contains("$LANDING_URL/?c=AB3K7M9P\n"))
        assertEquals("AB3K7M9P", codeFromText(msg))
        // Even the part before the ② marker still holds the code, so a cut-off message stays
        // usable.
        assertEquals("AB3K7M9P", codeFromText(msg.substringBefore("②")))
    }
}
