/*
 * Serializable label and action strings, both keeping their property names as JSON keys.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DecisionOption(
    val label: String,
    val action: String,
)
