/*
 * Result row pairing a status string with its Long count.
 */
package app.pelnotix.core.db

data class CountScreenshotsSince(
    val status: String,
    val COUNT: Long
)
