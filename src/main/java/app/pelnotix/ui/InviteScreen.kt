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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.account.Invitee

import kotlinx.coroutines.launch

/** 邀请朋友：写名字生成邀请码；下面是邀请过的人，可以给他重置邀请码。 */
@Composable
fun InviteScreen(ui: TinyUi, onBack: () -> Unit, onSend: (String, String) -> Unit) {
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val resetError = remember { mutableStateOf<String?>(null) }
    val invitees by produceState(emptyList<Invitee>()) { value = ui.invites() }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BackLink("个人中心", onBack)
        TitleText("邀请朋友", 30.sp)
        Body("写下朋友的名字，生成一个邀请码发给他。", 14.sp, Ink.soft)
        LineField(name.value, { name.value = it; error.value = "" }, "朋友的名字", Modifier.fillMaxWidth())
        InkButton("生成邀请码") { scope.launch { sendInvite(ui, name, onSend, error) } }
        if (error.value.isNotEmpty()) Body(error.value, 13.sp, Ink.redPen)

        Rule(modifier = Modifier.padding(top = 10.dp))
        Hand("邀请过的", 19.sp, Ink.pencil)
        if (invitees.isEmpty()) Body("还没邀请过人", 14.sp, Ink.soft)
        invitees.forEach { p ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Body(p.name, 15.sp, modifier = Modifier.weight(1f))
                Body(if (p.revoked) "已作废" else if (p.joined) "已加入" else "还没用", 12.sp, Ink.soft,
                    modifier = Modifier.padding(end = 14.dp))
                TextLink("重置", size = 13.sp) { scope.launch { sendResetInvite(ui, p, onSend, resetError) } }
            }
            DottedRule()
        }
        resetError.value?.let { Body(it, 13.sp, Ink.redPen) }
    }
}
