/*
 * Holds back-press handlers in Compose snapshot state, so readers of canGoBack recompose when
 * entries or their enabled flags change, and back() lets the newest enabled entry handle the
 * press.
 */
package app.pelnotix.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BackDispatcher {
    class Entry {
        var enabled by mutableStateOf(true)
        var onBack: () -> Unit = {}
    }

    private val entries = mutableStateListOf<Entry>()

    val canGoBack: Boolean get() = entries.any { it.enabled }

    fun register(e: Entry) {
        entries.add(e)
    }

    fun unregister(e: Entry) {
        entries.remove(e)
    }

    /**
     * Later registrations take priority; returns false and calls nothing when the list is empty or
     * every entry is disabled.
     */
    fun back(): Boolean =
        entries
            .lastOrNull { it.enabled }
            ?.let {
                it.onBack()
                true
            } ?: false
}
