/*
 * Drives Account against its own stub server, checking login, persistence, refresh, recovery
 * phrases, logout and invites. Account keeps its session in the Secrets it is given, so a second
 * Account built over the same InMemorySecrets plays an app restart, while a fresh InMemorySecrets
 * plays another phone. Tests read results through account.state and account.token(). Signed-out
 * calls either throw an unauthorized AccountException or return empty.
 */
package app.pelnotix.account

import app.pelnotix.SEED
import app.pelnotix.core.account.Account
import app.pelnotix.core.account.AccountClient
import app.pelnotix.core.account.AccountException
import app.pelnotix.core.account.InMemorySecrets
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer
import java.net.ServerSocket

/** A port on 127.0.0.1 that nothing listens on. */
fun closedPort(): Int = ServerSocket(0).use { it.localPort }

/** Account's rules against a fresh stub server per test. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit makes a new instance for each test, so every test starts a new seeded server here and
     * stops it in stop.
     */
    private val server = StubServer(seedCode = SEED).also { it.start() }
    private val http = HttpClient(OkHttp)
    private val client = AccountClient(server.url, http)
    /**
     * Shared by every Account built from it within a test; that is how restarts are simulated.
     */
    private val secrets = InMemorySecrets()
    private val account = Account(client, secrets)

    @After fun stop() = server.stop()

    /**
     * Lets each test body call suspend functions; the value of the block's last expression is
     * returned.
     */
    private fun <T> run(block: suspend () -> T) = runBlocking { block() }

    @Test
    fun codeLoginWelcomesMakesPhraseAndSurvivesRestart() = run {
        account.login(SEED)
        val s = account.state.value
        assertTrue(s.loggedIn && s.welcome)
        assertTrue(s.member!!.hasRecovery)
        assertNotNull(s.phrase)
        // A new Account over the same secrets must rebuild the very same state, phrase and welcome
        // flag included.
        assertEquals(s, Account(client, secrets).state.value)
    }

    @Test
    fun phraseLoginKeepsTypedPhraseWithoutWelcome() = run {
        account.login(SEED)
        val phrase = account.state.value.phrase!!
        val other = Account(client, InMemorySecrets())
        // The spaces around the phrase are trimmed before the phrase is used to log in.
        other.login(" $phrase ")
        assertEquals("owner", other.state.value.member!!.name)
        assertEquals(phrase, other.state.value.phrase)
        assertFalse(other.state.value.welcome)
        // No new phrase was made: the first one still signs in.
        assertEquals("u1", client.login(phrase).second.id)
    }

    @Test
    fun storedMemberWithoutTokenStartsSignedOut() = run {
        account.login(SEED)
        // Clearing only the stored token under "account.token" leaves the member saved, yet a
        // restart still counts as signed out.
        secrets.set("account.token", null)
        assertFalse(Account(client, secrets).state.value.loggedIn)
    }

    @Test
    fun rejectedTokenSignsOutOnRefresh() = run {
        account.login(SEED)
        // An unknown token makes the server reject refresh; the rejection clears both the live
        // state and the stored session.
        secrets.set("account.token", "expired")
        val e = runCatching { account.refresh() }.exceptionOrNull() as AccountException
        assertTrue(e.unauthorized)
        assertFalse(account.state.value.loggedIn)
        assertNull(account.token())
        assertFalse(Account(client, secrets).state.value.loggedIn)
    }

    @Test
    fun offlineRefreshKeepsTheSession() = run {
        account.login(SEED)
        // Shares the signed-in secrets but points at a closed port, so refresh fails offline and
        // the session is left alone.
        val offline = Account(AccountClient("http://127.0.0.1:${closedPort()}", http), secrets)
        val e = runCatching { offline.refresh() }.exceptionOrNull() as AccountException
        assertTrue(e.offline && !e.unauthorized)
        assertTrue(offline.state.value.loggedIn)
        assertNotNull(offline.token())
    }

    @Test
    fun ensureRecoveryReusesPhraseUnlessForced() = run {
        account.login(SEED)
        val token = account.token()
        val phrase = account.state.value.phrase
        // Without force the stored phrase is returned and the token stays the same.
        assertEquals(phrase, account.ensureRecovery())
        assertEquals(token, account.token())
        // Forcing makes a new phrase and a new token, and the refresh that follows shows the new
        // token still works.
        val fresh = account.ensureRecovery(force = true)
        assertNotEquals(phrase, fresh)
        assertEquals(fresh, account.state.value.phrase)
        assertNotEquals(token, account.token())
        assertEquals("owner", account.refresh()!!.name)
    }

    @Test
    fun logoutClearsEverything() = run {
        account.login(SEED)
        account.logout()
        assertFalse(account.state.value.loggedIn)
        assertNull(account.state.value.phrase)
        assertNull(account.token())
        assertFalse(Account(client, secrets).state.value.loggedIn)
        // refresh returns null rather than throwing once nobody is signed in.
        assertNull(account.refresh())
    }

    @Test
    fun signedOutCallsAreRefusedOrEmpty() = run {
        // Calls that need a session throw unauthorized, while the list and recovery reads give an
        // empty list and null.
        val e = runCatching { account.invite("小明") }.exceptionOrNull() as AccountException
        assertTrue(e.unauthorized)
        assertTrue((runCatching { account.resetInvite("u2") }.exceptionOrNull() as AccountException).unauthorized)
        assertEquals(emptyList<Any>(), account.invites())
        assertNull(account.ensureRecovery())
    }

    @Test
    fun inviteeWhoSignsInIsListedAsJoined() = run {
        account.login(SEED)
        val code = account.invite("小明").code
        assertFalse(account.invites().single().joined)
        // The invitee signs in on separate secrets, so the inviter's own session stays untouched.
        Account(client, InMemorySecrets()).login(code)
        val listed = account.invites().single()
        assertEquals("小明", listed.name)
        assertTrue(listed.joined)
    }
}
