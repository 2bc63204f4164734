/*
 * Item kinds use the same string for serialization and storage.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ItemKind(val db: String) {
    @SerialName("event") EVENT("event"), @SerialName("todo") TODO("todo"), @SerialName("fact") FACT("fact");

    companion object {
        /**
         * Unknown strings throw NoSuchElementException from first.
         */
        fun of(db: String) = entries.first { it.db == db }
    }
}
