package app.pelnotix.core.account

import kotlinx.serialization.Serializable

/** 成员 */
@Serializable
data class Member(
    val id: String,
    val name: String,
    val displayName: String,
    val hasRecovery: Boolean,
    val invitedBy: String,
)
