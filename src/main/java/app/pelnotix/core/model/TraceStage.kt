/*
 * Holds fixed stage labels for trace steps, passed as the stage argument when a step is added.
 */
package app.pelnotix.core.model

/**
 * 决策过程各环节的标识，写入步骤时用作 stage。
 */
object TraceStage {
    const val PREFILTER = "本地筛选"
    const val CONTEXT = "带上的上下文"
    const val MODEL = "调用模型"
    const val RESPONSE = "模型原始返回"
    const val THREAD = "认对话"
    const val MEMORY = "对话记忆"
    const val OCR = "读字"
    const val DECISION = "App 的决定"
}
