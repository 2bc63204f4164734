package app.pelnotix.android

import android.content.Context
import android.net.Uri
import app.pelnotix.core.android.ShareResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest

/**
 * 处理分享进来的图片：存档后交给内核识别，返回一句回执。
 */
suspend fun Context.ingestImage(uri: Uri?): ShareResult = withContext(Dispatchers.IO) {
    uri ?: return@withContext ShareResult("没收到图片", "请分享一张截图", false)

    val bytes = runCatching {
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return@withContext ShareResult("没收到图片", "请分享一张截图", false)

    // 用内容指纹作 id，同一张图得到同一个 id
    val fp = MessageDigest.getInstance("SHA-256").digest(bytes)
        .take(12).joinToString("") { "%02x".format(it) }
    // The first 12 digest bytes give 24 hex characters, so the id is "share:" plus 24 characters.
    val id = "share:$fp"

    val dest = tiny.core.sharedFile(id)
    // Sharing the same image again overwrites the same file.
    dest.writeBytes(bytes)

    val result = runCatching { tiny.core.ingestShared(id, dest.path) }.getOrNull()
    if (result == null) {
        return@withContext ShareResult("没看成", "出了点问题，可以在 App 里再试", false)
    }

    // 还在等待处理的保留原图，其余的删掉
    if (!result.pending) dest.delete()
    result
}
