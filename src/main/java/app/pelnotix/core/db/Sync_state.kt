package app.pelnotix.core.db

/** Internal sync bookkeeping. */
data class Sync_state(
    val key: String,
    val value_: String,
)
