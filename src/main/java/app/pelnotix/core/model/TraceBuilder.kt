/*
 * Records trace steps in call order, each stamped by the injected clock.
 */
package app.pelnotix.core.model

/**
 * 决策过程记录器：按顺序收集步骤，时间取自注入的时钟，detail 截断到 8000 个字符。
 */
class TraceBuilder(private val now: () -> Long) {

    private val mutableSteps = mutableListOf<TraceStep>()
    /**
     * Returns the backing list itself, so earlier reads see later adds.
     */
    val steps: List<TraceStep> get() = mutableSteps

    fun add(stage: String, summary: String, detail: String? = null) {
        mutableSteps += TraceStep(
            at = now(),
            stage = stage,
            summary = summary,
            detail = detail?.take(8000),
        )
    }
}
