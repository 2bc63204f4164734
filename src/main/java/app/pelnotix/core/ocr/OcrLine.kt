/*
 * Recognized text with its box; right, centerX and centerY are derived from x, y, w and h.
 */
package app.pelnotix.core.ocr

data class OcrLine(val text: String, val x: Double, val y: Double, val w: Double, val h: Double) {
    val right get() = x + w
    val centerX get() = x + w / 2.0
    val centerY get() = y + h / 2.0
}
