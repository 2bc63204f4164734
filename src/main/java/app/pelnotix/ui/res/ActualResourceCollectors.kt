/*
 * Builds name-to-resource lookup tables for each resource kind and exposes them as extension
 * properties on Res. Each table lives in its own top-level lazy delegate, so it is created on the
 * first read and then shared by every later read. Only the font table is filled here, by passing
 * the new map to the font collector.
 */
@file:OptIn(InternalResourceApi::class)

package app.pelnotix.ui.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesDelegate = lazy { mutableMapOf<String, DrawableResource>() }
val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }
val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }
val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>() }
val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

/**
 * Example: the first read of Res.allFontResources runs this block once and stores entries keyed
 * instrument_serif, long_cang and zcool_xiaowei.
 */
private val allFontResourcesDelegate = lazy {
    mutableMapOf<String, FontResource>().also {
        _collectCommonMainFont0Resources(it)
    }
}
val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
