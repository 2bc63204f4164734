/*
 * Turns a recorded wav into a transcribed voice note. The store record is created or looked up,
 * and its audio is read and base64-encoded. The audio goes to the transcriber, and the answer is
 * written back as text or as a status with a reason. A note is set to PENDING before the network
 * call, then ends saved, PENDING with a reason, or FAILED. Tidying deletes the audio and counts
 * usage only after a successful result is stored.
 */
package app.pelnotix.core

import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.VoiceNote
import app.pelnotix.core.model.VoiceRequest
import app.pelnotix.core.model.VoiceResponse
import app.pelnotix.core.model.VoiceStatus
import app.pelnotix.core.net.VoiceResult
import app.pelnotix.core.net.VoiceTranscriber
import app.pelnotix.core.platform.AudioFiles
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.Store
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64

/**
 * 语音记录：录完落一条记录（[record]）并立即整理。一次"整理"——读 wav → base64
 * → [VoiceTranscriber.transcribe] → 写 transcript/title/note → 删 wav
 * → [Store.incrementUsage] → 返回 [VoiceOutcome.Done]。
 * 配额用完（`quota`）或可重试的失败留 `PENDING`，返回 [VoiceOutcome.Waiting]；
 * 不可重试的失败或读不到音频标 `FAILED`，返回 [VoiceOutcome.Failed]。
 * [retryPending] 对所有 `PENDING` 记录各整理一次。
 */
class VoiceNotes(
  private val store: Store,
  private val transcriber: VoiceTranscriber,
  private val files: AudioFiles,
  private val clock: Clock,
  private val deviceId: String,
  private val zone: String = "Asia/Shanghai",
) {
  /** 刚停录：落一条记录并立即整理。 */
  suspend fun record(audioPath: String, durationMs: Long, recordedAt: Long = clock.nowMs()): VoiceOutcome =
    tidy(store.addVoiceNote(recordedAt, durationMs, audioPath))

  /** 重试单条。未知 id 返回 `unknown_note`。 */
  suspend fun retry(id: String): VoiceOutcome =
    tidy(store.voiceNote(id) ?: return VoiceOutcome.Failed("unknown_note"))

  /** 批量重试所有挂起整理——每条一次。 */
  suspend fun retryPending(): List<VoiceOutcome> =
    store.voiceNotes(VoiceStatus.PENDING).map { tidy(it) }

  /** 用户改标题和备注 —— 去掉首尾空白后落 Store。 */
  fun edit(id: String, title: String, note: String) {
    // A blank title is stored as empty after trimming, because the fallback title is applied only
    // in tidy.
    store.editVoiceNote(id, title.trim(), note.trim())
  }

  /** 用户删录音 —— 删本地音频文件（若有）和 Store 记录。 */
  fun delete(id: String) {
    // The path is looked up before the record is removed, since it cannot be found afterwards.
    store.voiceNote(id)?.audioPath?.let(files::delete)
    store.deleteVoiceNote(id)
  }

  private suspend fun tidy(note: VoiceNote): VoiceOutcome {
    val path = note.audioPath ?: run {
      store.setVoiceStatus(note.id, VoiceStatus.FAILED, "no_audio")
      return VoiceOutcome.Failed("no_audio")
    }
    val bytes = try {
      files.readBytes(path)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the catch-all below does not mark a cancelled read as FAILED.
      throw e
    } catch (e: Exception) {
      // 读不到音频一律按无音频处理
      store.setVoiceStatus(note.id, VoiceStatus.FAILED, "no_audio")
      return VoiceOutcome.Failed("no_audio")
    }
    // Clearing the reason here lets a note retried from FAILED or quota start clean, and if
    // transcribe throws, the note stays PENDING for retryPending.
    store.setVoiceStatus(note.id, VoiceStatus.PENDING, null)
    val request = VoiceRequest(
      deviceId = deviceId,
      audio = Base64.encode(bytes),
      format = "wav",
      recordedAt = TimeParse.iso(note.recordedAt, zone),
      durationMs = note.durationMs,
    )
    return when (val result = transcriber.transcribe(request)) {
      is VoiceResult.Ok -> {
        val r = result.response
        // For example, a title of "  " trims to empty, so a title is derived from the note or
        // transcript instead.
        val title = r.title.trim().ifEmpty { fallbackTitle(r) }
        store.setVoiceResult(note.id, r.transcript.trim(), title, r.note.trim(), null)
        // Deleting after setVoiceResult keeps the audio for a retry if anything earlier fails.
        files.delete(path) // 转写落库后即删录音
        // Usage is keyed by the local date of completion in zone, not by recordedAt.
        store.incrementUsage(TimeParse.localDate(clock.nowMs(), zone)) // 仅成功时计用量
        // The note is reread so Done carries the stored values.
        VoiceOutcome.Done(store.voiceNote(note.id)!!)
      }
      is VoiceResult.QuotaExceeded -> {
        store.setVoiceStatus(note.id, VoiceStatus.PENDING, "quota")
        VoiceOutcome.Waiting("quota")
      }
      is VoiceResult.Failed -> {
        val reason = result.reason
        // The same reason code is kept, and only retryable chooses between PENDING and FAILED.
        if (result.retryable) {
          store.setVoiceStatus(note.id, VoiceStatus.PENDING, reason)
          VoiceOutcome.Waiting(reason)
        } else {
          store.setVoiceStatus(note.id, VoiceStatus.FAILED, reason)
          VoiceOutcome.Failed(reason)
        }
      }
    }
  }

  /**
   * 模型没给 title 时的兜底：`note` 非空白用 `note`，否则用 `transcript`；
   * 取首行，去掉 `·`/`□`/空格前缀，最多 12 字；什么都没有就"没听到说话"。
   */
  private fun fallbackTitle(r: VoiceResponse): String =
    (r.note.ifBlank { r.transcript }.trim().lineSequence().firstOrNull() ?: "")
      .trimStart('\u00b7', '\u25a1', ' ')
      .take(12)
      .ifEmpty { "\u6ca1\u542c\u5230\u8bf4\u8bdd" }
}
