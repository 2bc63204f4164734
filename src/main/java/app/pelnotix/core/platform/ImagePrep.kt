/*
 * Encodes an image into a main string plus parts; thumbnail may return null.
 */
package app.pelnotix.core.platform

/** 图片准备：主图编码 + 分割切片 */
interface ImagePrep {
    suspend fun encode(imagePath: String): EncodedImage
    suspend fun thumbnail(imagePath: String, id: String): String?
}
