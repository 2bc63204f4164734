package app.pelnotix.core.store

import app.pelnotix.core.db.Screenshot

internal class ScreenshotsFlowMap(
    private val upstream: kotlinx.coroutines.flow.Flow<List<Screenshot>>,
    private val store: Store,
) : kotlinx.coroutines.flow.Flow<List<ScreenshotRecord>> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<List<ScreenshotRecord>>,
    ) {
        // A slow collector delays upstream, since emit suspends; a toRecord exception ends
        // collection.
        upstream.collect { rows ->
            collector.emit(rows.map { with(store) { it.toRecord() } })
        }
    }
}
