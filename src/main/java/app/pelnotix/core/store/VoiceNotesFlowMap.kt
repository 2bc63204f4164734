package app.pelnotix.core.store

import app.pelnotix.core.db.Voice_note
import app.pelnotix.core.model.VoiceNote
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each list of voice note rows emitted upstream to domain voice notes. */
class VoiceNotesFlowMap(
  private val upstream: Flow<List<Voice_note>>,
  private val store: Store,
) : Flow<List<VoiceNote>> {
  /**
   * Each call collects upstream anew and maps every emitted list in order; nothing is shared
   * between collectors.
   */
  override suspend fun collect(collector: FlowCollector<List<VoiceNote>>) {
    upstream.collect(VoiceNotesFlowCollector(collector, store))
  }
}
