package app.pelnotix.core.analysis

import app.pelnotix.core.ocr.ChatApp

/** 解析出来的会话，key 形如 `app:标题`。 */
data class ResolvedThread(val key: String, val app: ChatApp, val title: String)
