/*
 * Maps each inbox reason to its stored string and back.
 */
package app.pelnotix.core.model

enum class InboxReason(val db: String) {
    MISSING("missing"), LOW_CONFIDENCE("low_confidence"), CANCEL("cancel"),
    CONFLICT("conflict"), NOT_INVOLVED("not_involved");

    companion object {
        /**
         * Throws NoSuchElementException when no constant matches.
         */
        fun of(db: String) = entries.first { it.db == db }
    }
}
