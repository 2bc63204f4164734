/*
 * Declares a suspending call that turns an UnderstandRequest into an UnderstandResult.
 */
package app.pelnotix.core.net

import app.pelnotix.core.model.UnderstandRequest

/**
 * Remote understand seam.
 */
interface Understander {
    suspend fun understand(request: UnderstandRequest): UnderstandResult
}
