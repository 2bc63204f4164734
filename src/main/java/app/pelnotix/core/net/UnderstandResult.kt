/*
 * Outcome of an understand call: a parsed response with an optional model, quota exhaustion with
 * an optional reset time, or a failure reason flagged retryable or not.
 */
package app.pelnotix.core.net

import app.pelnotix.core.model.UnderstandResponse

sealed interface UnderstandResult {
    data class Ok(
        val response: UnderstandResponse,
        /** Model the server reported, null if absent. */
        val model: String? = null,
    ) : UnderstandResult
    data class QuotaExceeded(val resetsAt: String?) : UnderstandResult
    data class Failed(val reason: String, val retryable: Boolean) : UnderstandResult
}
