package app.pelnotix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

/** 恢复短语：换手机时用它登录回来；可以换一个新的。 */
@Composable
fun PhraseScreen(ui: TinyUi, onBack: () -> Unit) {
    val state by ui.accountState.collectAsState()
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackLink("个人中心", onBack)
        TitleText("恢复短语", 30.sp)
        Body("换手机或重装以后，在登录页输入它就能回到这个账号。抄在纸上，别发给别人。", 14.sp, Ink.soft)
        state.phrase?.let { Hand(it, 30.sp, Ink.ink) } ?: Body("这台手机上没有存着短语。", 15.sp)
        TextLink(if (busy.value) "正在生成…" else "换一个新的") {
            if (!busy.value) {
                busy.value = true
                scope.launch { ensurePhraseRecovery(ui, busy) }
            }
        }
        Body("换了新的，旧的就不能用了。", 12.sp, Ink.soft)
    }
}
