package app.pelnotix.core.store

import app.pelnotix.core.db.Screenshot

internal class RecentScreenshotsFlowMap(
    private val upstream: kotlinx.coroutines.flow.Flow<List<Screenshot>>,
    private val store: Store,
) : kotlinx.coroutines.flow.Flow<List<ScreenshotRecord>> {
    /**
     * Nothing runs until collected; each collector starts its own upstream collection.
     */
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<List<ScreenshotRecord>>,
    ) {
        upstream.collect { rows ->
            collector.emit(rows.map { with(store) { it.toRecord() } })
        }
    }
}
