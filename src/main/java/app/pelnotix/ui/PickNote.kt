package app.pelnotix.ui

/** Result of picking a screenshot: what was read from it, and whether it was added. */
data class PickNote(val headline: String?, val detail: String, val added: Boolean)
