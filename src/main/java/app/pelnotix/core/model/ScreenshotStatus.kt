/*
 * Lists the processing states of a screenshot, each with its persisted string; of() maps a stored
 * string back to its state.
 */
package app.pelnotix.core.model

/**
 * 截图处理状态；[db] 是持久化时使用的字符串。
 */
enum class ScreenshotStatus(val db: String) {
    NEW("new"),
    SKIPPED("skipped"),
    QUEUED("queued"),
    PROCESSING("processing"),
    DONE("done"),
    NEEDS_REVIEW("needs_review"),
    FAILED("failed"),
    REJECTED("rejected");

    // 按持久化字符串查找状态，找不到时抛出 NoSuchElementException。
    companion object { fun of(db: String) = entries.first { it.db == db } }
}
