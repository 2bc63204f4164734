package app.pelnotix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

/** 个人中心：名字，恢复短语，邀请朋友，退出。 */
@Composable
fun ProfileScreen(ui: TinyUi, onBack: () -> Unit, onPhrase: () -> Unit, onInvite: () -> Unit) {
    val state by ui.accountState.collectAsState()
    val m = state.member
    val name = remember(m?.name) { mutableStateOf(m?.name ?: "") }
    val renaming = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BackLink("设置", onBack)
        if (renaming.value) {
            LineField(name.value, { name.value = it }, "你的名字", Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                TextLink("存好") { scope.launch { renameProfile(ui, name, renaming) } }
                TextLink("算了", Ink.soft) { renaming.value = false }
            }
        } else {
            TitleText(m?.name ?: "", 30.sp)
            m?.invitedBy?.takeIf { it.isNotEmpty() }?.let { Body("由 $it 邀请", 12.sp, Ink.soft) }
            TextLink("改名字", Ink.soft, 13.sp) { renaming.value = true }
        }
        if (state.welcome) {
            Hand("欢迎！", 24.sp, Ink.redPen, tilt = -2f)
            Body("截图、随口一句、敲几个字，秘书都会整理好。记得去「恢复短语」抄下你的短语，换手机时用得上。", 14.sp)
            TextLink("知道了", Ink.soft, 13.sp) { ui.dismissWelcome() }
        }
        Rule()
        TextLink("恢复短语 ›", onClick = onPhrase, size = 15.sp)
        TextLink("邀请朋友 ›", onClick = onInvite, size = 15.sp)
        Rule(false)
        TextLink("退出登录", Ink.redPen) { ui.logout() }
    }
}
