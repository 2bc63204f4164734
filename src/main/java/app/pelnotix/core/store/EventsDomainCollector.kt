/*
 * Maps each emitted list of cached event rows to domain events, keeping order and size, and
 * forwards the result to the wrapped collector.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Event as CachedEventRow
import app.pelnotix.core.model.TinyEvent as DomainEvent
import kotlinx.coroutines.flow.FlowCollector

class EventsDomainCollector(
    private val collector: FlowCollector<List<DomainEvent>>,
    private val store: Store
) : FlowCollector<List<CachedEventRow>> {

    override suspend fun emit(value: List<CachedEventRow>) {
        collector.emit(value.map { with(store) { it.toDomain() } })
    }
}
