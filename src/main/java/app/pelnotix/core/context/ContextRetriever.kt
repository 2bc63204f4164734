package app.pelnotix.core.context

/** Builds the [RequestContext] for a new request from OCR evidence. */
interface ContextRetriever {
    /**
     * Null threadKey allows keyword lookup; looksLikeChat decides whether a matched thread is
     * adopted.
     */
    suspend fun retrieve(threadKey: String?, ocrText: String, looksLikeChat: Boolean = true): RequestContext
}
