/*
 * Decodes an image file into a Compose bitmap, returning null if decoding fails or throws, and
 * deletes a file by path.
 */
package app.pelnotix.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

fun loadBitmap(path: String): ImageBitmap? =
    runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()

fun deleteLocalFile(path: String) { File(path).delete() }
