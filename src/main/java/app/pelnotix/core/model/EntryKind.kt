/*
 * Entry kinds, each holding one string used both for storage lookup and as its serialized name.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EntryKind(val db: String) {
    @SerialName("image") IMAGE("image"),
    @SerialName("audio") AUDIO("audio"),
    @SerialName("link") LINK("link"),
    @SerialName("text") TEXT("text");

    companion object {
        /**
         * Matching is exact and case-sensitive; an unmatched string makes first throw
         * NoSuchElementException.
         */
        fun of(db: String): EntryKind = entries.first { it.db == db }
    }
}
