package app.pelnotix.core.account

/**
 * Gives null rather than throwing when no token exists, so every caller must check.
 */
fun interface TokenProvider {
    /** 当前 token;没有则返回 null。*/
    fun token(): String?
}
