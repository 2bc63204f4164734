/*
 * Keeps the signed-in account in a SecretStore and mirrors it in a StateFlow. Construction reads
 * the stored keys once through load. Every mutating method writes the store first and then
 * replaces the flow value, so the two stay in step. Network calls go through AccountClient with
 * the token read fresh from the store each time. After login or refresh returns a member without a
 * recovery phrase, ensureRecovery is tried under a mutex and any failure is swallowed. logout
 * clears all four keys, and refresh also calls it when the server reports an invalid token.
 */
package app.pelnotix.core.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * 账户的单一事实源。token 与当前会员信息存于 SecretStore，内存里以 StateFlow 暴露，UI 只读它。
 */
class Account(
    private val client: AccountClient,
    private val secrets: SecretStore,
) : TokenProvider {

    private val json = Json { ignoreUnknownKeys = true }
    private val _state = MutableStateFlow(load())
    val state: StateFlow<AccountState> = _state.asStateFlow()

    override fun token(): String? = secrets.get(KEY_TOKEN)

    private fun load(): AccountState {
        val member = secrets.get(KEY_MEMBER)?.let {
            runCatching { json.decodeFromString(Member.serializer(), it) }.getOrNull()
        }
        val token = secrets.get(KEY_TOKEN)
        // Without a token every other stored field is ignored, so a leftover member or phrase
        // never shows as signed in. welcome is true only when the stored flag is exactly "1".
        return if (token == null) AccountState() else AccountState(member, secrets.get(KEY_PHRASE), secrets.get(KEY_WELCOME) == "1")
    }

    /** 登录：写入凭证并把会员信息落地展示。
     *  [code] 里带的中文字符作为短语存下；不带中文的视为新号，显示欢迎卡。 */
    suspend fun login(code: String) {
        val (token, member) = client.login(code)
        secrets.set(KEY_TOKEN, token)
        // Keeps only characters from U+4E00 up to U+9FFF; for example "ab春风c" gives "春风", while an
        // all-Latin code gives an empty phrase.
        val phrase = code.filter { it.code >= 0x4E00 && it.code < 0xA000 }
        // When the code has no such characters, the phrase already stored is left untouched but
        // the welcome flag is set; with a phrase the flag is cleared.
        if (phrase.isNotEmpty()) secrets.set(KEY_PHRASE, phrase)
        secrets.set(KEY_WELCOME, if (phrase.isEmpty()) "1" else null)
        secrets.set(KEY_MEMBER, json.encodeToString(Member.serializer(), member))
        // The phrase is read back from the store rather than taken from the local variable, so an
        // earlier phrase still shows after a login without one.
        _state.value = AccountState(member, secrets.get(KEY_PHRASE), phrase.isEmpty())
        // 尚无恢复短语时当场补建，失败不影响登录
        if (!member.hasRecovery) runCatching { ensureRecovery() }
    }

    /** 拉最新会员信息并落地。返回当前会员；未登录返回 null。
     *  凭证失效（unauthorized）时就地登出并把异常上抛。 */
    @Throws(AccountException::class)
    suspend fun refresh(): Member? {
        val token = token() ?: return null
        return try {
            val user = client.me(token)
            saveMember(user)
            // 尚无恢复短语时顺手补建，失败不抛
            if (!user.hasRecovery) runCatching { ensureRecovery() }
            user
        } catch (e: AccountException) {
            // Only an invalid-token error signs out; offline and other errors leave the stored
            // credentials in place and are just rethrown.
            if (e.unauthorized) logout()
            throw e
        }
    }

    /**
     * 确保账户有恢复短语并返回它；未登录返回 null。
     * 已有且本机存着短语时直接返回，否则（或 [force] 时）向服务端重新生成，
     * 并落地新的 token、短语与会员信息。加锁防并发重复生成。
     */
    suspend fun ensureRecovery(force: Boolean = false): String? = recoveryLock.withLock {
        val token = token() ?: return null
        val cur = _state.value.member
        // All three conditions must hold to skip the server; a member with hasRecovery but no
        // locally stored phrase still triggers regeneration.
        if (!force && cur != null && cur.hasRecovery && _state.value.phrase != null) {
            // Returning from inside withLock still releases the mutex, because withLock unlocks in
            // a finally block.
            return _state.value.phrase
        }
        val (newToken, phrase, user) = client.setupRecovery(token)
        // The server issues a new token together with the phrase, and it replaces the old one
        // before any later call reads token().
        secrets.set(KEY_TOKEN, newToken)
        secrets.set(KEY_PHRASE, phrase)
        saveMember(user)
        // saveMember has already swapped in the new member, so this copy must start from the
        // current _state.value to keep it.
        _state.value = _state.value.copy(phrase = phrase)
        return phrase
    }

    /** 改昵称并落地新的会员信息；未登录时什么也不做。 */
    suspend fun rename(name: String) {
        val token = token() ?: return
        saveMember(client.rename(token, name))
    }

    /** 发邀请码。未登录抛 unauthorized。 */
    @Throws(AccountException::class)
    suspend fun invite(name: String): NewInvite =
        client.invite(token() ?: throw AccountException("请先登录", unauthorized = true), name)

    /** 邀请名录。未登录返回空。 */
    suspend fun invites(): List<Invitee> {
        val token = token() ?: return emptyList()
        return client.invites(token)
    }

    /** 重置邀请，返回新码。未登录抛 unauthorized。 */
    @Throws(AccountException::class)
    suspend fun resetInvite(id: String): NewInvite =
        client.resetInvite(token() ?: throw AccountException("请先登录", unauthorized = true), id)

    /** 落库并刷新内存态。 */
    private fun saveMember(user: Member) {
        secrets.set(KEY_MEMBER, json.encodeToString(Member.serializer(), user))
        _state.value = _state.value.copy(member = user)
    }

    /** 收一次性欢迎卡：用户点掉后调。 */
    fun dismissWelcome() {
        secrets.set(KEY_WELCOME, null)
        _state.value = _state.value.copy(welcome = false)
    }

    /** 退出：清光凭证与缓存。 */
    fun logout() {
        listOf(KEY_TOKEN, KEY_PHRASE, KEY_MEMBER, KEY_WELCOME).forEach { secrets.set(it, null) }
        _state.value = AccountState()
    }

    /**
     * Serializes ensureRecovery, so concurrent callers cannot each ask the server for a new phrase
     * and token.
     */
    private val recoveryLock = Mutex()

    private companion object {
        const val KEY_TOKEN = "account.token"
        const val KEY_MEMBER = "account.member"
        const val KEY_PHRASE = "account.phrase"
        const val KEY_WELCOME = "account.welcome"
    }
}
