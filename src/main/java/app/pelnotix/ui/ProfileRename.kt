/*
 * Applies the edited name through TinyUi.rename, then leaves rename mode once that call returns.
 */
package app.pelnotix.ui

import androidx.compose.runtime.MutableState

internal suspend fun renameProfile(
    ui: TinyUi,
    name: MutableState<String>,
    renaming: MutableState<Boolean>,
) {
    ui.rename(name.value)
    renaming.value = false
}
