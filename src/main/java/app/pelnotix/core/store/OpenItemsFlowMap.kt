package app.pelnotix.core.store

import app.pelnotix.core.db.Item as DbItem

/**
 * Lazy collector wrapping the open-items DB flow and mapping domain rows.
 */
internal class OpenItemsFlowMap(
    private val upstream: kotlinx.coroutines.flow.Flow<List<DbItem>>,
    private val store: Store,
) : kotlinx.coroutines.flow.Flow<List<app.pelnotix.core.model.Item>> {
    /**
     * Each upstream list yields one mapped list, in order; an empty list emits an empty list.
     */
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<List<app.pelnotix.core.model.Item>>,
    ) {
        upstream.collect { rows ->
            collector.emit(rows.map { with(store) { it.toDomain() } })
        }
    }
}
