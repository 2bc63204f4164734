package app.pelnotix.core.analysis

/**
 * 一条按说话人拆分过的聊天消息。
 *
 * [side] 是 "me"（本机，右侧气泡）或 "them"（对方，左侧气泡）。
 */
data class ChatMessage(val side: String, val text: String)
