package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 对话线程上下文。
 *
 * [summary] 是这个线程的摘要。
 * [recentLines] 是线程里最近的几条消息。
 */
@Serializable
data class ThreadContext(
    val key: String,
    val summary: String,
    @SerialName("recent_lines") val recentLines: List<Line> = emptyList(),
)
