package app.pelnotix.core.sync

import kotlinx.serialization.Serializable

/** A row the server accepted: its key and the revision it stored. */
@Serializable data class Applied(val key: String, val rev: Long)
