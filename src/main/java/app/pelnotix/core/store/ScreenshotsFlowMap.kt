/*
 * Wraps a screenshot flow so each collector receives ScreenshotRecord lists, one per upstream
 * emission, converted row by row through the store.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Screenshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScreenshotsFlowMap(
    private val upstream: Flow<List<Screenshot>>,
    private val store: Store,
) : Flow<List<ScreenshotRecord>> {
    override suspend fun collect(
        collector: FlowCollector<List<ScreenshotRecord>>,
    ) {
        // Any exception thrown by toRecord or emit propagates out of collect.
        upstream.collect { rows ->
            collector.emit(rows.map { with(store) { it.toRecord() } })
        }
    }
}
