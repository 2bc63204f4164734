/*
 * Wraps an upstream flow of cached entry rows so that collectors receive domain entries, converted
 * on each emission by EntriesDomainCollector.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Entry as CachedEntryRow
import app.pelnotix.core.model.Entry as DomainEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntriesDomainFlow(
    private val upstream: Flow<List<CachedEntryRow>>,
    private val store: Store
) : Flow<List<DomainEntry>> {

    override suspend fun collect(collector: FlowCollector<List<DomainEntry>>) {
        // Every call to collect starts its own upstream collection and suspends until that
        // upstream completes.
        upstream.collect(EntriesDomainCollector(collector, store))
    }
}
