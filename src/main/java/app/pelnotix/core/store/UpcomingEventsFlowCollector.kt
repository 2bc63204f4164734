package app.pelnotix.core.store

import app.pelnotix.core.db.Event
import app.pelnotix.core.model.TinyEvent
import kotlinx.coroutines.flow.FlowCollector

class UpcomingEventsFlowCollector(
  private val collector: FlowCollector<List<TinyEvent>>,
  private val store: Store,
) : FlowCollector<List<Event>> {
  /**
   * Maps the whole list on each emission, so an empty list is emitted as empty.
   */
  override suspend fun emit(value: List<Event>) {
    collector.emit(value.map { with(store) { it.toDomain() } })
  }
}
