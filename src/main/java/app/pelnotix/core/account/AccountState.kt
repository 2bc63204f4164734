/*
 * Immutable account screen state; being logged in is derived solely from member being non-null.
 */
package app.pelnotix.core.account

/** 账号界面状态 */
data class AccountState(
    val member: Member? = null,
    /** 等待用户抄下的恢复词 */
    val phrase: String? = null,
    val welcome: Boolean = false,
) {
    val loggedIn: Boolean get() = member != null
}
