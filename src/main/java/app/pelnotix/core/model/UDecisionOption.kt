/*
 * Serializable option pairing a label with an action string; neither has a default, so decoding
 * requires both fields.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UDecisionOption(
    val label: String,
    val action: String
)
