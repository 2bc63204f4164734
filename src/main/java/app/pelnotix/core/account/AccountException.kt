package app.pelnotix.core.account

/** 账户操作失败。unauthorized：凭证失效；offline：网络不通。 */
class AccountException(
    message: String,
    val unauthorized: Boolean = false,
    val offline: Boolean = false,
) : Exception(message)
