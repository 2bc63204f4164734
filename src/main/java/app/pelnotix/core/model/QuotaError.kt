/*
 * Carries a quota error body with a required error string and an optional resets_at string.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotaError(
                             val error: String,
    @SerialName("resets_at") val resetsAt: String? = null
)
