/*
 * OCR lines plus a source-app hint; fullText joins the line texts with newlines.
 */
package app.pelnotix.core.ocr

data class OcrResult(val lines: List<OcrLine>, val appHint: ChatApp = ChatApp.UNKNOWN) {
    val fullText get() = lines.joinToString("\n") { it.text }
}
