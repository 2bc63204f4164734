/*
 * Chat apps an OCR result can report as its source; OcrResult defaults to UNKNOWN.
 */
package app.pelnotix.core.ocr

enum class ChatApp(val key: String) {
    WECHAT("wechat"), IMESSAGE("imessage"), DINGTALK("dingtalk"), FEISHU("feishu"), UNKNOWN("unknown")
}
