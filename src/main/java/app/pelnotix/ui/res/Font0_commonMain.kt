/*
 * Declares the three bundled fonts, each created lazily with one item whose .ttf path is built on
 * the shared MD prefix. It also provides a collector that registers them by short name for the
 * font table.
 */
@file:OptIn(InternalResourceApi::class)

package app.pelnotix.ui.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/app.pelnotix.ui.res/"

val Res.font.instrument_serif: FontResource by lazy {
    FontResource("font:instrument_serif", setOf(
        ResourceItem(emptySet(), "${MD}font/instrument_serif.ttf", -1, -1),
    ))
}

val Res.font.long_cang: FontResource by lazy {
    FontResource("font:long_cang", setOf(
        ResourceItem(emptySet(), "${MD}font/long_cang.ttf", -1, -1),
    ))
}

val Res.font.zcool_xiaowei: FontResource by lazy {
    FontResource("font:zcool_xiaowei", setOf(
        ResourceItem(emptySet(), "${MD}font/zcool_xiaowei.ttf", -1, -1),
    ))
}

/**
 * Reading each property here creates its lazy FontResource if it does not exist yet, and put
 * replaces any entry already stored under the same key.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
    map.put("instrument_serif", Res.font.instrument_serif)
    map.put("long_cang", Res.font.long_cang)
    map.put("zcool_xiaowei", Res.font.zcool_xiaowei)
}
