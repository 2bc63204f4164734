/*
 * Holds one shared composable lambda that draws a fixed 15sp label through Body.
 */
package app.pelnotix.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDetailScreen {
  internal val noteName: @Composable () -> Unit = @Composable { Body(text = "日历 · PelnoTix", size = 15.sp) }

}
