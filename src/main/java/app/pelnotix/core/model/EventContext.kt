package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/**
 * An existing event as the model sees it; start and end are ISO text with offset.
 */
@Serializable
data class EventContext(
    val id: String,
    val title: String,
    val start: String,
    val end: String,
    val location: String?,
    val people: List<String>,
    val evidence: List<String> = emptyList(),
)
