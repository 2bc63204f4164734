/*
 * Dismisses each screenshot in turn. It deletes the local thumbnail and the full image derived
 * from it, then marks the shot dismissed in the store.
 */
package app.pelnotix.ui

import app.pelnotix.core.store.ScreenshotRecord

/** 忽略图片卡片：删掉本地缩略图和原图，再把候选标为忽略。 */
internal fun TinyUi.dismissScreenshotRecords(shots: List<ScreenshotRecord>) {
    for (shot in shots) {
        // A shot with no thumbnail path has no files to delete but is still dismissed.
        shot.thumbnailPath?.let { rel ->
            deleteLocalFile(rel)                              // 缩略图
            fullImagePath(rel)?.let { deleteLocalFile(it) }   // 由缩略图路径推出的原图
        }
        store.dismissScreenshot(shot.id)
    }
}
