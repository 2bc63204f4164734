/*
 * Resets the invitee's invite through TinyUi, passing the returned name and code to openSend on
 * success or storing the failure message, possibly null, in error.
 */
package app.pelnotix.ui

import androidx.compose.runtime.MutableState
import app.pelnotix.core.account.Invitee

internal suspend fun sendResetInvite(
    ui: TinyUi,
    invitee: Invitee,
    openSend: (String, String) -> Unit,
    error: MutableState<String?>,
) {
    ui.resetInvite(invitee.id)
        .onSuccess { openSend(it.name, it.code) }
        .onFailure { e -> error.value = e.message }
}
