// Stands in for Android's media provider (MediaStore.Images, authority media), which Robolectric lacks:
// images in SQLite for android/ScreenshotScanner's query, and their content URIs open for reading.
// Host: Robolectric.setupContentProvider(MediaProviderStub::class.java, MediaStore.AUTHORITY)
//     .add(File("shot.png"), "Pictures/Screenshots/", "Screenshots", dateAddedSeconds)
// Reading needs --add-opens=java.base/java.io=ALL-UNNAMED in the test JVM (Robolectric closes the fd).
package stubs.android

import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File
import java.io.FileNotFoundException

class MediaProviderStub : SqlProvider(listOf(
    "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data, _display_name, mime_type, date_added INTEGER, " +
        "relative_path, bucket_display_name)",
)) {
    override fun table(uri: Uri): String =
        if ("images" in uri.pathSegments) "images" else throw IllegalArgumentException("Unknown URL $uri")

    /** Puts [file] into the library as an image added at [dateAdded] (seconds); returns its content URI. */
    fun add(
        file: File, relativePath: String = "Pictures/Screenshots/", bucket: String = "Screenshots",
        dateAdded: Long = System.currentTimeMillis() / 1000,
    ): Uri = insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(Media.DATA, file.absolutePath)
        put(Media.DISPLAY_NAME, file.name)
        put(Media.MIME_TYPE, if (file.extension.lowercase() == "png") "image/png" else "image/jpeg")
        put(Media.DATE_ADDED, dateAdded)
        put(Media.RELATIVE_PATH, relativePath)
        put(Media.BUCKET_DISPLAY_NAME, bucket)
    })

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(Media.DATA), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException("No image at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
