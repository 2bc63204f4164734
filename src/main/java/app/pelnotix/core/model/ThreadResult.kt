package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 模型返回的线程识别结果；缺失的字段解析为 null。
 */
@Serializable
data class ThreadResult(
    val title: String? = null,
    @SerialName("app") val app: String? = null,
    val summary: String? = null,
)
