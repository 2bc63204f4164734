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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.account.inviteMessage

/** 发邀请：邀请码和一段写好的话，复制或分享给朋友。 */
@Composable
fun InviteSendScreen(ui: TinyUi, name: String, code: String, onBack: () -> Unit) {
    val state by ui.accountState.collectAsState()
    val message = inviteMessage(code, state.member?.name ?: "")
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackLink("邀请", onBack)
        TitleText("给 $name 的邀请码", 26.sp)
        Num(code, 44.sp)
        Body(message, 14.sp, modifier = Modifier.fillMaxWidth().pencilBox().padding(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            TextLink("复制") { ui.host.copyText(message) }
            TextLink("分享") { ui.host.shareText(message) }
        }
    }
}
