/*
 * Routes the Android system back press to the dispatcher, but only while its canGoBack is true.
 */
package app.pelnotix.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

// 系统返回键：有可返回的子层时交给 [BackDispatcher.back] 处理。
@Composable
fun SystemBack(dispatcher: BackDispatcher) {
    BackHandler(enabled = dispatcher.canGoBack) { dispatcher.back() }
}
