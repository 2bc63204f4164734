package app.pelnotix.core.model

/**
 * 截图来源；[db] 是持久化时使用的字符串。
 */
enum class ScreenshotSource(val db: String) { LIBRARY("library"), SHARE("share"), INTENT("intent") }
