/*
 * Submits the entered code, stores the returned error text (blank when login returns null), then
 * clears busy.
 */
package app.pelnotix.ui

import androidx.compose.runtime.MutableState

internal suspend fun submitLogin(
    ui: TinyUi,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    error.value = ui.login(code.value) ?: ""
    busy.value = false
}
