/*
 * Provides bitmap helpers for image prep and OCR: decoding with a size limit, scaling down to a
 * width cap, and JPEG encoding in memory.
 */
package app.pelnotix.core.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

// 各平台能力实现（Android）：图片解码、缩放与 JPEG 编码。

fun decode(path: String, maxSide: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0) return null
    var sample = 1
    // The sample doubles only while the halved long side is still at least maxSide. For example,
    // with 20000 px and a limit of 8000, the sample stops at 2, so the decoded side can exceed
    // maxSide.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}

internal fun scaledToWidth(bmp: Bitmap, width: Int): Bitmap {
    if (bmp.width <= width) return bmp
    val h = (bmp.height.toLong() * width / bmp.width).toInt()
    return Bitmap.createScaledBitmap(bmp, width, h, true)
}

internal fun jpeg(bmp: Bitmap, quality: Int): ByteArray =
    ByteArrayOutputStream().apply { bmp.compress(Bitmap.CompressFormat.JPEG, quality, this) }.toByteArray()
