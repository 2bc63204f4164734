package app.pelnotix.core.store

import app.pelnotix.core.db.Item as DbItem
import app.pelnotix.core.model.Item
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Lazy collector wrapping the open-items DB flow and mapping domain rows.
 */
internal class OpenItemsFlowMap(
    private val upstream: Flow<List<DbItem>>,
    private val store: Store,
) : Flow<List<Item>> {
    override suspend fun collect(
        collector: FlowCollector<List<Item>>,
    ) {
        // Each upstream list yields exactly one mapped list with the same order and size, so an
        // empty list emits an empty list.
        upstream.collect { rows ->
            collector.emit(rows.map { with(store) { it.toDomain() } })
        }
    }
}
