/*
 * Serializable pair of two strings: a side and its text.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Line(val side: String, val text: String)
