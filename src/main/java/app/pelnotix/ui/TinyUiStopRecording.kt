/*
 * Hands a finished recording to the assistant when there is one, otherwise to voice notes, then
 * requests a sync.
 */
package app.pelnotix.ui

/** 停录收尾：有助手就交给助手收录音频，否则记成语音笔记；之后都触发同步。 */
internal suspend fun TinyUi.runStopRecording(path: String, durationMs: Long, since: Long) {
    val current = assistant
    if (current != null) {
        current.captureAudio(path, durationMs, since)
    } else {
        voice?.record(path, durationMs, since)
    }
    syncSoon()
}
