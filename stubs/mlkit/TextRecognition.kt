// Stands in for ML Kit's text recognition (com.google.mlkit.vision.text), only what core/android/MlKitOcr
// calls. The work is handed to Debian's tesseract: the bitmap is written as PNG and read by
// `tesseract img - -l chi_sim --psm 11 tsv` (sparse text, so a lone title-bar line is found too); each
// level-4 row (a text line, with its box) becomes a Line of its level-5 words, and lines are grouped
// into blocks by block_num. The Task is completed from a worker thread.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer(options.language)
}

class TextRecognizer internal constructor(private val language: String) {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "ocr-stub").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> {
        val done = TaskCompletionSource<Text>()
        worker.execute {
            try {
                done.setResult(read(image.bitmap))
            } catch (e: Exception) {
                done.setException(e)
            }
        }
        return done.task
    }

    private fun read(bmp: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "-", "-l", language, "--psm", "11", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = proc.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }.filter { it.size >= 12 }
            if (proc.waitFor() != 0) error("tesseract failed")
            // level, page, block, par, line, word, left, top, width, height, conf, text
            val lineKey = { r: List<String> -> r.subList(1, 5).joinToString(".") }
            val words = rows.filter { it[0] == "5" && it[11].isNotBlank() }.groupBy(lineKey)
            val lines = rows.filter { it[0] == "4" }.mapNotNull { r ->
                val text = words[lineKey(r)].orEmpty().map { it[11].trim() }.reduceOrNull { a, b ->
                    if (cjk(a.last()) && cjk(b.first())) a + b else "$a $b"
                } ?: return@mapNotNull null
                val (x, y, w, h) = r.subList(6, 10).map { it.toInt() }
                r[2] to Text.Line(text, Rect(x, y, x + w, y + h))
            }
            return Text(lines.groupBy({ it.first }, { it.second }).values.map { Text.TextBlock(it) })
        } finally {
            png.delete()
        }
    }

    private fun cjk(c: Char) = c.code in 0x2E80..0x9FFF || c.code in 0xFF00..0xFFEF
}
