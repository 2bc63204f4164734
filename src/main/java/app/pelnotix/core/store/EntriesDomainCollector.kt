/*
 * Maps each emitted list of cached entry rows to domain entries, keeping order and size, and
 * forwards the result to the wrapped collector.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Entry as CachedEntryRow
import app.pelnotix.core.model.Entry as DomainEntry
import kotlinx.coroutines.flow.FlowCollector

class EntriesDomainCollector(
    private val collector: FlowCollector<List<DomainEntry>>,
    private val store: Store
) : FlowCollector<List<CachedEntryRow>> {

    override suspend fun emit(value: List<CachedEntryRow>) {
        collector.emit(value.map { with(store) { it.toDomain() } })
    }
}
