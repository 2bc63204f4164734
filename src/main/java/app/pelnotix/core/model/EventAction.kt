/*
 * Carries one event operation, an Op with event fields, for kotlinx.serialization to encode or
 * decode.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but op has a default, so input lacking it still decodes; start and end stay unparsed
 * strings.
 */
@Serializable
data class EventAction(
    val op: Op,
    @SerialName("target_id") val targetId: String? = null,
    val title: String = "",
    val category: Category = Category.OTHER,
    val start: String? = null,
    val end: String? = null,
    @SerialName("all_day") val allDay: Boolean = false,
    val timezone: String = "Asia/Shanghai",
    val location: String? = null,
    val people: List<String> = emptyList(),
    @SerialName("user_involved") val userInvolved: Boolean = true,
    val evidence: List<String> = emptyList(),
    val confidence: Double = 0.0,
    val missing: List<String> = emptyList(),
)
