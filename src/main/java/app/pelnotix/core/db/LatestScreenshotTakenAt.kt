/*
 * Single-field holder whose MAX column is a nullable Long.
 */
package app.pelnotix.core.db

data class LatestScreenshotTakenAt(
    val MAX: Long?,
)
