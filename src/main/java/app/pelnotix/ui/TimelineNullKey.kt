package app.pelnotix.ui

/** 默认的常量 key：对任何条目都返回 null。 */
internal val TimelineNullKey: (Any?) -> Any? = { null }
