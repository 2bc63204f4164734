/*
 * Serializable question paired with its options; when decoding, a missing options field becomes an
 * empty list.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UDecision(
    val question: String,
    val options: List<UDecisionOption> = emptyList()
)
