/*
 * Turns an image file into Base64 JPEG payloads, and writes a preview and a thumbnail file. encode
 * decodes through the shared decode helper, then either slices a tall screenshot into width-900
 * strips or scales any other image so its longer side is at most 1600; the first piece becomes the
 * main image and the rest follow in order. thumbnail writes a width-1080 preview and a width-360
 * thumbnail into thumbDir, both named from id, and returns the thumbnail's path, or null when
 * decoding fails.
 */
package app.pelnotix.core.android

import android.graphics.Bitmap
import android.util.Base64
import app.pelnotix.core.platform.EncodedImage
import app.pelnotix.core.platform.ImagePrep
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 图片处理：竖长截图（高宽比>3.2）宽缩到900后按顺序切段（每段高=宽×2.2，最多9段），
// 其余图片按长边缩到1600发单图；各段 JPEG 后转 Base64。
class AndroidImagePrep(private val thumbDir: File) : ImagePrep {
    override suspend fun encode(imagePath: String): EncodedImage = withContext(Dispatchers.IO) {
        val bmp = decode(imagePath, 8000) ?: error("cannot decode image")
        val segments = mutableListOf<ByteArray>()
        when {
            bmp.height.toDouble() / bmp.width > 3.2 -> {          // 竖长截图→顺序切段
                val scaled = scaledToWidth(bmp, 900)
                // Each strip is 2.2 widths tall, so a 900-wide image gives 1980-pixel strips.
                val segH = (scaled.width * 2.2).toInt()
                var y = 0
                var n = 0
                // n is compared before it is incremented, so at most 9 strips are made and
                // anything below 9×segH is dropped.
                while (y < scaled.height && n++ < 9) {            // 最多 9 段
                    val h = minOf(segH, scaled.height - y)
                    segments += jpeg(Bitmap.createBitmap(scaled, 0, y, scaled.width, h), 70)
                    y += segH
                }
            }
            else -> {                                             // 普通图按总长边缩到 1600
                val m = maxOf(bmp.width, bmp.height)
                val scaled = if (m > 1600)
                    // Integer division: 3000×2000 becomes 1600×1066.
                    Bitmap.createScaledBitmap(bmp, bmp.width * 1600 / m, bmp.height * 1600 / m, true)
                else bmp
                segments += jpeg(scaled, 70)
            }
        }
        val b64 = segments.map { Base64.encodeToString(it, Base64.NO_WRAP) }
        // Each branch adds at least one piece, so first() has an element.
        EncodedImage(b64.first(), b64.drop(1))
    }

    override suspend fun thumbnail(imagePath: String, id: String): String? =
        withContext(Dispatchers.IO) {
            val bmp = decode(imagePath, 6000) ?: return@withContext null
            thumbDir.mkdirs()
            // 预览图：宽缩到1080，保留全长
            File(thumbDir, "${id}_full.jpg").writeBytes(jpeg(scaledToWidth(bmp, 1080), 80))
            // 缩略图：竖长图只取顶部一段（高=宽×2.2），再把宽缩到360
            val cropped = if (bmp.height > bmp.width * 2.3)
                Bitmap.createBitmap(bmp, 0, 0, bmp.width, (bmp.width * 2.2).toInt())
            else bmp
            File(thumbDir, "$id.jpg").apply {
                writeBytes(jpeg(scaledToWidth(cropped, 360), 75))
            }.absolutePath
        }
}
