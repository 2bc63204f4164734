/*
 * Checks one full sync round trip through the running app. Another device pushes a typed entry,
 * the app is launched signed in, and the test waits until that entry is pulled and shown on the
 * timeline. Next, a registered screenshot with a real thumbnail must be uploaded so the other
 * device downloads the same bytes. Last, a line typed and sent in the app must reach the relay.
 */
package app.pelnotix.events

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import app.pelnotix.AppHarness
import app.pelnotix.core.android.AndroidImagePrep
import app.pelnotix.core.model.Entry
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EntryStatus
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.store.json
import app.pelnotix.core.sync.Change
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** J20: on return the app pulls what another device wrote and uploads a shot's image; a typed line is pushed. */
@Config(qualifiers = PHONE)
class J20SyncTest : AppHarness() {
    private val store get() = app.core.store

    @Test
    fun pullUploadPush() {
        signIn()
        // The second client writes and reads the relay directly, so every check goes through the
        // server and not through the local store.
        val other = otherDevice()
        val now = System.currentTimeMillis()
        val remote = Entry("r1", EntryKind.TEXT, EntrySource.TYPED, now - 3_600_000L, EntryStatus.DONE,
            title = "周末去看展", rawText = "周末去看展", createdAt = now, updatedAt = now)
        // Revision 0 creates the document, and the last argument is false for a live entry.
        runBlocking { other.push(listOf(Change("entry/r1", 0, json.encodeToString(Entry.serializer(), remote), false))) }
        val shot = app.core.pipeline.register("share:j20", ScreenshotSource.SHARE, now)!!.id
        // The thumbnail is made before launch, so the sync pass that runs on return already finds
        // a local image to upload.
        val thumb = runBlocking { AndroidImagePrep(app.core.thumbDir).thumbnail(png(app.cacheDir, "j20.png").path, shot) }!!
        // The thumbnail path is set on the same id that the later mediaKey wait reads through
        // store.entry(shot).
        store.setAnalysis(shot, "", null, thumb)

        launch()
        waitFor { store.entry("r1") != null }
        tap("时间线", substring = false)
        waitForText("周末去看展")

        waitFor { store.entry(shot)?.mediaKey != null }
        // Reading the file and downloading by the assigned key must give equal byte arrays, so the
        // upload is checked byte for byte.
        assertArrayEquals(File(thumb).readBytes(), runBlocking { other.downloadMedia(store.entry(shot)!!.mediaKey!!) })

        compose.onNode(hasSetTextAction()).performTextInput("周五交房租")
        tap("发送", substring = false)
        // Pulls from revision 0 on every poll and passes once any document body holds the sent
        // text.
        waitFor { runBlocking { other.pull(0) }.docs.any { "周五交房租" in it.body.toString() } }
    }
}
