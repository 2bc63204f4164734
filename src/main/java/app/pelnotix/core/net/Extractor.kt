package app.pelnotix.core.net

import app.pelnotix.core.model.ExtractRequest

/**
 * Абстракция извлечения, чтобы вызывающий код не зависел от конкретной реализации.
 */
interface Extractor {

    /**
     * Отправить запрос на извлечение и вернуть результат как [ExtractResult].
     */
    suspend fun extract(request: ExtractRequest): ExtractResult
}
