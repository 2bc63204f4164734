/*
 * Entry statuses, each carrying one string used for both storage and serialization.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EntryStatus(val db: String) { @SerialName("pending") PENDING("pending"),
@SerialName("processing") PROCESSING("processing"),
@SerialName("done") DONE("done"),
@SerialName("skipped") SKIPPED("skipped"),
@SerialName("failed") FAILED("failed");

    companion object {
        /**
         * Case-sensitive exact match; "Done" or any unmatched string makes first throw
         * NoSuchElementException.
         */
        fun of(db: String): EntryStatus = entries.first { it.db == db }
    }
}
