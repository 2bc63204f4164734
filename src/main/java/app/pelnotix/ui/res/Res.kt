/*
 * Root object for the packaged resources: readBytes and getUri add the same package prefix to the
 * given path, and the empty nested objects act as receivers for per-kind extension properties.
 */
@file:OptIn(InternalResourceApi::class)

package app.pelnotix.ui.res

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/app.pelnotix.ui.res/" + path)

  fun getUri(path: String): String = getResourceUri("composeResources/app.pelnotix.ui.res/" + path)

  object array

  object drawable

  object font

  object plurals

  object string
}
