/*
 * Platform hook that reads an audio file's bytes by path and deletes the file.
 */
package app.pelnotix.core.platform

/** 音频文件读取与删除 */
interface AudioFiles {
    suspend fun readBytes(path: String): ByteArray
    fun delete(path: String)
}
