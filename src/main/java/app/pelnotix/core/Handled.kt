/*
 * Results of handling an entry: waiting or failed with a reason, a reply with an applied count, or
 * the produced items.
 */
package app.pelnotix.core

import app.pelnotix.core.model.Entry
import app.pelnotix.core.model.Item

sealed interface Handled {
    data class Waiting(val reason: String) : Handled
    data class Failed(val reason: String) : Handled
    data class Replied(val entry: Entry, val say: String, val applied: Int) : Handled
    data class Done(val entry: Entry, val items: List<Item>) : Handled
}
