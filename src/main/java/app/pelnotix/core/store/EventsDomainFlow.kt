/*
 * Wraps an upstream flow of cached event rows so that collectors receive domain events, converted
 * on each emission by EventsDomainCollector.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Event as CachedEventRow
import app.pelnotix.core.model.TinyEvent as DomainEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EventsDomainFlow(
    private val upstream: Flow<List<CachedEventRow>>,
    private val store: Store
) : Flow<List<DomainEvent>> {

    override suspend fun collect(collector: FlowCollector<List<DomainEvent>>) {
        // Every call to collect starts its own upstream collection and suspends until that
        // upstream completes.
        upstream.collect(EventsDomainCollector(collector, store))
    }
}
