package app.pelnotix.core

import app.pelnotix.core.model.VoiceNote

/**
 * 语音整理的结局，由调用方（UI）翻译成文案。`reason` 是机器码（如 `quota`、
 * `no_audio`、`unknown_note`，或转写服务给出的原因）。
 *
 * - [Done]：整理完成，带落库后的笔记；录音文件已删。
 * - [Waiting]：还没整理，记录留 `PENDING` 待重试（`quota` 或可重试的失败）。
 * - [Failed]：放弃——`no_audio`（读不到音频）/ `unknown_note`（id 不存在）/
 *   不可重试的失败。
 */
sealed interface VoiceOutcome {
  data class Done(val note: VoiceNote) : VoiceOutcome
  /**
   * Waiting maps to PENDING and Failed to FAILED, except unknown_note, which writes no status.
   */
  data class Waiting(val reason: String) : VoiceOutcome
  data class Failed(val reason: String) : VoiceOutcome
}
