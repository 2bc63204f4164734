/*
 * Maps each emitted list of database screenshots to ScreenshotRecord values, using the store's
 * toRecord extension that with brings into scope.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Screenshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentScreenshotsFlowMap(
    private val upstream: Flow<List<Screenshot>>,
    private val store: Store,
) : Flow<List<ScreenshotRecord>> {
    override suspend fun collect(
        collector: FlowCollector<List<ScreenshotRecord>>,
    ) {
        // Row order and list size are kept unchanged for every emission.
        upstream.collect { rows ->
            collector.emit(rows.map { with(store) { it.toRecord() } })
        }
    }
}
