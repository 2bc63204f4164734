package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/** Trace entry with a concise summary and optional details. */
@Serializable
data class TraceStep(
  val at: Long,
  val stage: String,
  val summary: String,
  val detail: String? = null,
)
