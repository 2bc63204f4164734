package app.pelnotix.core.ocr

/**
 * Takes a file path, not bytes, so the image must already exist on disk.
 */
interface OcrEngine {
    /** 识别图片文件 → 文本行 + 截屏来源提示 */
    suspend fun recognize(imagePath: String): OcrResult
}
