/*
 * Runs ML Kit Chinese text recognition on the IO dispatcher and blocks on the task with
 * Tasks.await. Each line that has a bounding box becomes coordinates given as fractions of the
 * image width and height, and lines without a box are dropped. It also guesses the chat app by
 * counting bubble-coloured pixels in a downscaled copy.
 */
package app.pelnotix.core.android

import android.graphics.Bitmap
import android.graphics.Color
import app.pelnotix.core.ocr.ChatApp
import app.pelnotix.core.ocr.OcrEngine
import app.pelnotix.core.ocr.OcrLine
import app.pelnotix.core.ocr.OcrResult
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

// 端侧 OCR：ML Kit 中文识别，行坐标按图宽高归一化。

class MlKitOcr : OcrEngine {
    private val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

    override suspend fun recognize(imagePath: String): OcrResult =
        withContext(Dispatchers.IO) {
            val bmp = decode(imagePath, 6000) ?: error("cannot decode image")
            val w = bmp.width.toDouble(); val h = bmp.height.toDouble()
            val text = Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0)))
            val lines = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                val b = line.boundingBox ?: return@mapNotNull null
                // A box at left 540 in a 1080-wide image gives x = 0.5.
                OcrLine(line.text, b.left / w, b.top / h, b.width() / w, b.height() / h)
            }
            OcrResult(lines, chatAppHint(bmp))
        }

    // 低分辨率取样判气泡色：微信浅绿 / iMessage 蓝
    private fun chatAppHint(bmp: Bitmap): ChatApp {
        // Sampling at one sixth of the size without filtering keeps raw pixel colours and reduces
        // the pixel count.
        val sw = maxOf(1, bmp.width / 6); val sh = maxOf(1, bmp.height / 6)
        val small = Bitmap.createScaledBitmap(bmp, sw, sh, false)
        val px = IntArray(sw * sh).also { small.getPixels(it, 0, sw, 0, 0, sw, sh) }
        var wechat = 0; var imessage = 0
        for (c in px) {
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            if (g > r + 45 && g > b + 15 && g > 190) wechat++
            else if (r < 40 && abs(g - 127) < 25 && b > 230) imessage++
        }
        val n = px.size.toDouble()
        return when {
            // The threshold is 0.15% of the sampled pixels: 180×400 = 72000 needs more than 108
            // matches. WeChat is checked first, so it wins when both pass.
            wechat / n > 0.0015 -> ChatApp.WECHAT
            imessage / n > 0.0015 -> ChatApp.IMESSAGE
            else -> ChatApp.UNKNOWN
        }
    }
}
