/*
 * Maps each emitted list of cached inbox rows to domain inbox entries, keeping order and size, and
 * forwards the result to the wrapped collector.
 */
package app.pelnotix.core.store

import app.pelnotix.core.db.Inbox_item as CachedInboxRow
import app.pelnotix.core.model.InboxEntry as DomainInboxEntry
import kotlinx.coroutines.flow.FlowCollector

class InboxDomainCollector(
    private val collector: FlowCollector<List<DomainInboxEntry>>,
    private val store: Store
) : FlowCollector<List<CachedInboxRow>> {

    override suspend fun emit(value: List<CachedInboxRow>) {
        collector.emit(value.map { with(store) { it.toDomain() } })
    }
}
