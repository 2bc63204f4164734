package app.pelnotix.core.store

import app.pelnotix.core.db.Event
import app.pelnotix.core.model.TinyEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each list of event rows emitted upstream to domain events. */
class UpcomingEventsFlowMap(
  private val upstream: Flow<List<Event>>,
  private val store: Store,
) : Flow<List<TinyEvent>> {
  /**
   * Each call collects upstream anew and maps every emitted list in order; nothing is shared
   * between collectors.
   */
  override suspend fun collect(collector: FlowCollector<List<TinyEvent>>) {
    upstream.collect(UpcomingEventsFlowCollector(collector, store))
  }
}
