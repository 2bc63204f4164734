/*
 * Wraps an upstream flow of cached inbox rows so that collectors receive domain inbox entries,
 * converted on each emission by InboxDomainCollector.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Inbox_item as CachedInboxRow
import app.pelnotix.core.model.InboxEntry as DomainInboxEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InboxDomainFlow(
    private val upstream: Flow<List<CachedInboxRow>>,
    private val store: Store
) : Flow<List<DomainInboxEntry>> {

    override suspend fun collect(collector: FlowCollector<List<DomainInboxEntry>>) {
        // Every call to collect starts its own upstream collection and suspends until that
        // upstream completes.
        upstream.collect(InboxDomainCollector(collector, store))
    }
}
