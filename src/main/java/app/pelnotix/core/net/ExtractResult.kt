package app.pelnotix.core.net

import app.pelnotix.core.model.ExtractResponse

/**
 * Итог извлечения: или [Ok] с типизированным ExtractResponse,
 * или [QuotaExceeded] с моментом сброса лимита,
 * или [Failed] с причиной и признаком, можно ли повторить попытку.
 */
sealed interface ExtractResult {

    /** Успешный ответ; [model] и [ms] необязательны. */
    data class Ok(
        val response: ExtractResponse,
        val model: String? = null,
        val ms: Long? = null,
    ) : ExtractResult

    /** Лимит исчерпан. [resetsAt] — когда лимит сбросится, если известно. */
    data class QuotaExceeded(val resetsAt: String?) : ExtractResult

    /**
     * Любой другой отказ. [retryable] показывает, имеет ли смысл повторить попытку.
     */
    data class Failed(
        val reason: String,
        val retryable: Boolean,
    ) : ExtractResult
}
