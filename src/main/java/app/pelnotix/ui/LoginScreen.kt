package app.pelnotix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.account.codeFromText

import kotlinx.coroutines.launch

/** 登录：输入朋友给的邀请码（或恢复短语）。 */
@Composable
fun LoginScreen(ui: TinyUi) {
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val submit = {
        if (!busy.value) {
            busy.value = true
            // In the UI's own scope: the gate drops this screen as soon as the state turns signed in,
            // and the sign-in still has its recovery phrase to set up.
            ui.scope.launch { submitLogin(ui, code, error, busy) }
        }
    }
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleText("PelnoTix", 34.sp, modifier = Modifier.padding(top = 48.dp))
        Body("零碎的事交给秘书。输入朋友给你的邀请码，或者你的恢复短语。", 14.sp, Ink.soft)
        LineField(code.value, { code.value = it; error.value = "" }, "邀请码", Modifier.fillMaxWidth(), onDone = { submit() })
        TextLink("从剪贴板粘贴", Ink.soft, 13.sp) {
            codeFromText(ui.host.clipboardText())?.let { code.value = it; error.value = "" }
                ?: run { error.value = "剪贴板里没有邀请码" }
        }
        InkButton(if (busy.value) "正在登录…" else "登录") { submit() }
        if (error.value.isNotEmpty()) Body(error.value, 13.sp, Ink.redPen)
    }
}
