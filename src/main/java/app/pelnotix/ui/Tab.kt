package app.pelnotix.ui

/**
 * 四个底部 Tab：日程 / 时间线 / 日记 / 发现。
 */
enum class Tab(val label: String) {
    /**
     * Declaration order fixes ordinal and entries order, so reordering changes both.
     */
    SCHEDULE("日程"),
    TIMELINE("时间线"),
    JOURNAL("日记"),
    DISCOVER("发现"),
}
