package app.pelnotix.core.sync

/** A changed row with the revision it was based on; `body` may be null. */
data class Change(val key: String, val base: Long, val body: String?, val deleted: Boolean)
