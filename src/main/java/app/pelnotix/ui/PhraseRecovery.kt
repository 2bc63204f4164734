/*
 * Asks TinyUi to ensure recovery with true, clearing busy only after it returns.
 */
package app.pelnotix.ui

import androidx.compose.runtime.MutableState

internal suspend fun ensurePhraseRecovery(ui: TinyUi, busy: MutableState<Boolean>) {
    ui.ensureRecovery(true)
    busy.value = false
}
