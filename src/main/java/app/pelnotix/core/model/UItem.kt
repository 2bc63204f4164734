package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一条结构化条目。 */
@Serializable
data class UItem(
    val kind: String,
    val text: String,
    val detail: String = "",
    val category: Category = Category.OTHER,
    val start: String? = null,
    val end: String? = null,
    @SerialName("all_day") val allDay: Boolean = false,
    val timezone: String = "Asia/Shanghai",
    val location: String? = null,
    val people: List<String> = emptyList(),
    val due: String? = null,
    @SerialName("target_id") val targetId: String? = null,
    val evidence: List<String> = emptyList(),
    val confidence: Double = 0.8,
    @SerialName("needs_decision") val needsDecision: UDecision? = null,
)
