/*
 * Holds one shared composable for lazy lists: a pencil-coloured 20sp note with 12dp vertical
 * padding, shown when nothing is scheduled next.
 */
package app.pelnotix.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsHomeScreen {
  internal val nothingScheduled: @Composable LazyItemScope.() -> Unit = @Composable {
  Hand(text = "接下来还没有安排", size = 20.sp, color = Ink.pencil, modifier = Modifier.padding(vertical = 12.dp))
  }

}
