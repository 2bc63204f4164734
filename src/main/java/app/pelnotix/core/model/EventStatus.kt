/*
 * Defines three event states, each paired with a lowercase string kept in its db property.
 */
package app.pelnotix.core.model

enum class EventStatus(val db: String) {
    ACTIVE("active"),
    REJECTED("rejected"),
    CANCELLED("cancelled"),
}
