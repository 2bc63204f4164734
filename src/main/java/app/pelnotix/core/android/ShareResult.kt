package app.pelnotix.core.android

// 分享处理结果：标题、详情、是否已记下、是否待处理。

data class ShareResult(
    val headline: String,
    val detail: String,
    val added: Boolean,
    val pending: Boolean = false,
)
