package app.pelnotix.core.account

/** 受邀者 */
data class Invitee(
    val id: String,
    val name: String,
    val joined: Boolean,
    val revoked: Boolean,
)
