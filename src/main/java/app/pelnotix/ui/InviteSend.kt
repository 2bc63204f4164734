/*
 * Creates an invite for the typed name; on success opens the send step and then clears the name,
 * on failure stores the message or a fixed fallback text.
 */
package app.pelnotix.ui

import androidx.compose.runtime.MutableState

internal suspend fun sendInvite(
    ui: TinyUi,
    name: MutableState<String>,
    openSend: (String, String) -> Unit,
    error: MutableState<String>,
) {
    ui.invite(name.value)
        .onSuccess {
            openSend(it.name, it.code)
            name.value = ""
        }
        .onFailure { e -> error.value = e.message ?: "没生成" }
}
