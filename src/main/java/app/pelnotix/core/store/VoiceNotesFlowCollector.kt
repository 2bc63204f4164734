package app.pelnotix.core.store

import app.pelnotix.core.db.Voice_note
import app.pelnotix.core.model.VoiceNote
import kotlinx.coroutines.flow.FlowCollector

class VoiceNotesFlowCollector(
  private val collector: FlowCollector<List<VoiceNote>>,
  private val store: Store,
) : FlowCollector<List<Voice_note>> {
  /**
   * Maps the whole list on each emission, so an empty list is emitted as empty.
   */
  override suspend fun emit(value: List<Voice_note>) {
    collector.emit(value.map { with(store) { it.toDomain() } })
  }
}
