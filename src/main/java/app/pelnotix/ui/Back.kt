/*
 * Shares one back dispatcher through the composition, lets nested composables register back
 * callbacks on it, and offers an edge strip that calls back() after a long enough rightward swipe.
 * OnBack ties each Entry to its composable's lifetime, so a layer registers when it enters and
 * unregisters when it leaves.
 */
package app.pelnotix.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Static local: providing a different dispatcher recomposes everything below it; without a
 * provider, the dispatcher from this default factory is used.
 */
val LocalBack = staticCompositionLocalOf<BackDispatcher> { BackDispatcher() }

/**
 * 登记一个子层返回回调（叠在 [LocalBack] 上）。Entry 始终登记，[enabled] 写入该 Entry。
 */
@Composable
fun OnBack(enabled: Boolean = true, onBack: () -> Unit) {
    val dispatcher = LocalBack.current
    val latest by rememberUpdatedState(onBack)
    // 用 remember 稳定每层一份 Entry；回调经 rememberUpdatedState 总是调用最新的 onBack。
    val entry = remember { BackDispatcher.Entry() }
    // Written on every recomposition, so the registered Entry tracks the current flag without
    // registering again.
    entry.enabled = enabled
    entry.onBack = { latest() }
    // Keyed on both: when a new dispatcher arrives, the entry is first unregistered from the old
    // one and then registered on the new one.
    DisposableEffect(dispatcher, entry) {
        dispatcher.register(entry)
        onDispose { dispatcher.unregister(entry) }
    }
}

/**
 * 20dp 宽、铺满高度的返回手势区：右扫累计超过 80dp 时触发 [BackDispatcher.back]。
 * 不加视觉反馈。
 */
@Composable
fun EdgeSwipeBack(dispatcher: BackDispatcher) {
    // Pixels summed over one drag. At density 3 the 80dp threshold is 240px, so a 200px rightward
    // drag only resets.
    var dragged by remember { mutableStateOf(0f) }
    Box(
        modifier = Modifier
            .width(20.dp)
            .fillMaxHeight()
            .pointerInput(dispatcher) {
                // 用累计偏移判定右扫距离。
                detectHorizontalDragGestures(
                    onDragStart = { dragged = 0f },
                    onHorizontalDrag = { change, delta ->
                        dragged += delta
                        change.consume()
                    },
                    onDragEnd = {
                        // 右扫超过阈值才返回；否则只清零。
                        if (dragged > 80.dp.toPx()) dispatcher.back()
                        dragged = 0f
                    },
                    onDragCancel = { dragged = 0f },
                )
            }
    )
}
