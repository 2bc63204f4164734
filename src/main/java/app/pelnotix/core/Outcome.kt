/*
 * Result of processing a screenshot or committing an event: waiting, failed or review with text,
 * an added or updated event id with a summary, or one of three markers.
 */
package app.pelnotix.core

sealed interface Outcome {
    data class Waiting(val reason: String) : Outcome
    data class Failed(val reason: String) : Outcome
    data class Review(val note: String) : Outcome
    data class Added(val eventId: String, val text: String) : Outcome
    data class Updated(val eventId: String, val text: String) : Outcome
    data object NothingFound : Outcome
    data object Skipped : Outcome
    data object Busy : Outcome
}
