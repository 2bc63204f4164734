package app.pelnotix.core.sync

/** Sync failure; [unauthorized] marks a failure caused by rejected credentials. */
class SyncException(message: String, val unauthorized: Boolean = false) : Exception(message)
