/*
 * Records a Long amount used, keyed by a day string.
 */
package app.pelnotix.core.db

data class Daily_usage(
    val day: String,
    val used: Long
)
