/*
 * Calendar reminder, given either as Before(minutes) or as At, an epoch-millisecond instant.
 */
package app.pelnotix.core.platform

sealed interface Alarm {
    data class Before(val minutes: Int) : Alarm
    data class At(val epochMs: Long) : Alarm
}
