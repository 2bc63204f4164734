/*
 * Serializable decision question with its options list, empty when omitted.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DecisionSpec(
    val question: String,
    val options: List<DecisionOption> = emptyList(),
)
