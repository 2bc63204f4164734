/*
 * Builds the settings screen and the static privacy screen. SettingsScreen collects account and
 * usage flows from TinyUi and refreshes usage once on entry. It lays out an optional profile row,
 * the daily quota as a count plus one bar per allowed screenshot, flag toggles, navigation rows,
 * and a two-step wipe. The confirmWipe state is shared by the wipe label, the confirm links and
 * the OnBack handler. SettingToggle and SettingRow are the reusable row shapes, and each ends with
 * a dotted divider.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ─── 设置 ─────────────────────────────────────────────────── */

const val FLAG_BACKGROUND = "background_scan"
/**
 * These strings are the keys that SettingToggle passes to ui.host.flag and ui.host.setFlag, so
 * each toggle's stored value is looked up by this exact text.
 */
const val FLAG_NOTIFY = "notify_added"
const val FLAG_JOURNAL_NUDGE = "journal_nudge"

/**
 * Navigation is delegated to the callbacks, while backfill, system settings and wipe call ui or
 * ui.host directly. With the default openProfile, the profile row stays clickable but a tap does
 * nothing.
 */
@Composable
fun SettingsScreen(
    ui: TinyUi,
    back: () -> Unit,
    openPrivacy: () -> Unit,
    openLog: () -> Unit,
    openShortcutGuide: () -> Unit,
    openHowTo: () -> Unit,
    openVoice: () -> Unit,
    /** 点身份那一行时调用；默认什么也不做 */
    openProfile: () -> Unit = {}
) {
    val accountState by ui.accountState.collectAsState()
    // Keyed on Unit, so refreshUsage runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ui.refreshUsage() }
    val usage by ui.usage.collectAsState()
    var confirmWipe by remember { mutableStateOf(false) }
    // OnBack gets the current confirmWipe value and a handler that does nothing except clear it.
    OnBack(confirmWipe) { confirmWipe = false }

    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        BackLink("日程", back)
        TitleText("设置", 30.sp, modifier = Modifier.padding(top = 6.dp, bottom = 12.dp))

        /* 身份入口：头像 → 个人中心 */
        accountState.member?.let { m ->
            Row(
                Modifier.fillMaxWidth()
                    .defaultMinSize(minHeight = 64.dp)  // 整条入口可点
                    .clickable(role = Role.Button) { openProfile() }
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // take(1) yields the first character, or an empty string for an empty name, which
                // leaves the circle blank.
                Box(  // 头像 = 名字首字
                    Modifier.size(52.dp).border(1.5.dp, Ink.ink, CircleShape)
                        .background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center
                ) { Hand(m.name.take(1), 26.sp, Ink.ink) }
                Column(Modifier.weight(1f)) {
                    TitleText(m.name, 24.sp)
                    // The inviter prefix appears only when invitedBy is non-empty; otherwise only
                    // the profile link text shows.
                    Body(
                        (if (m.invitedBy.isNotEmpty()) "由 ${m.invitedBy} 邀请 · " else "")
                            + "个人中心 ›", 12.sp, Ink.soft
                    )
                }
            }
            Rule(modifier = Modifier.padding(bottom = 6.dp))
        }

        /* 额度：始终可见 */
        Row(verticalAlignment = Alignment.Bottom) {
            Body("今天用了 ${usage} 张，每天 ${ui.dailyLimit} 张", 14.sp, Ink.soft,
                modifier = Modifier.weight(1f))
            // Remaining is clamped at zero, so dailyLimit 5 with usage 7 shows 0 rather than -2.
            Hand("还能看 ${(ui.dailyLimit - usage).coerceAtLeast(0)} 张", 22.sp)
        }
        Row(
            // 读屏时整行读作一句总结
            Modifier.padding(vertical = 10.dp).semantics {
                // The row's description overrides the individual bars, which carry no text of
                // their own.
                contentDescription = "今日额度已用 ${usage} 张"
            },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Draws one bar per allowed screenshot and inks those whose index is below usage. With
            // dailyLimit 5 and usage 2, bars 0 and 1 are inked and bars 2 to 4 are dotted. If
            // usage reaches or exceeds the limit, every bar is inked, and a limit of 0 draws none.
            repeat(ui.dailyLimit) { i ->
                Box(
                    Modifier.width(2.dp).height(20.dp).background(
                        if (i < usage) Ink.ink else Ink.dot, RoundedCornerShape(1.dp)
                    )
                )
            }
        }
        Body("没上传的截图不算次数，每天零点重新计数", 12.sp, Ink.soft)

        Rule(modifier = Modifier.padding(top = 20.dp))

        /* 教程入口 */
        SettingRow("怎么用 PelnoTix", "看得懂什么、怎么把截图交给它", openHowTo)

        /* 开关组 */
        SettingToggle(ui, FLAG_BACKGROUND, "在后台自动整理", "什么时候运行由系统决定")
        SettingToggle(ui, FLAG_NOTIFY, "记好后告诉我", "不响铃，只在通知中心里")
        SettingToggle(ui, FLAG_JOURNAL_NUDGE, "晚上发来当天的日记", "21:00，秘书写好后提醒你看一眼")

        // The back-tap shortcut guide is offered only when isAndroid is false.
        if (!isAndroid) {
            SettingRow("轻点手机背面就截图", "怎么设置：两分钟，一次就好",
                openShortcutGuide)
        }

        /* 回溯动作 */
        SettingRow("整理最近 7 天的截图", "只做一次，会用掉今天的次数") {
            // Runs on every tap with no confirmation step, so repeated taps call backfill(7) again
            // each time.
            ui.host.backfill(7)
        }

        Rule(false, Modifier.padding(top = 20.dp))
        SettingRow("处理记录", "每张截图是怎么处理的", openLog)
        SettingRow("我的截图会被怎么处理", null, openPrivacy)
        // Hands off to the host, and no screen state changes here.
        SettingRow("系统权限", "相册、日历、通知") { ui.host.openSystemSettings() }

        /* 清空：要再点一次确认 */
        Box(
            Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp)
                .clickable(role = Role.Button) { confirmWipe = true },
            contentAlignment = Alignment.CenterStart
        ) {
            // Tapping this box only sets confirmWipe, which swaps the label and reveals the links
            // below. Nothing is wiped until the confirm link is used.
            Body(
                if (confirmWipe) "再点一次，清空这台手机上的所有记录"
                else "清空这台手机上的缓存",
                15.sp, Ink.redPen
            )
        }
        if (confirmWipe) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // Wipes first, then hides the confirmation, so the links disappear only after wipe
                // has been called.
                TextLink("确定清空", color = Ink.redPen) { ui.wipe(); confirmWipe = false }
                TextLink("算了", color = Ink.soft) { confirmWipe = false }
            }
            Body("日历里已经加上的日程不会被删掉。", 12.sp, Ink.soft)
        }
    }
}

/**
 * The outer 44dp box is the touch target and carries the switch semantics. The inner 32dp box is
 * visual only and gets its ring just while on.
 */
@Composable
private fun SettingToggle(ui: TinyUi, flag: String, title: String, sub: String) {
    // Reads the stored flag once when first composed. Because remember has no key, a later change
    // to the flag from elsewhere is not picked up while this row stays composed.
    var on by remember { mutableStateOf(ui.host.flag(flag)) }
    Row(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Body(title, 15.sp)
            Body(sub, 12.sp, Ink.soft)
        }
        // 读屏时标题和开关状态一起读出
        Box(Modifier.size(44.dp).clickable(role = Role.Switch) {
            // Flips the local state first, then writes the new value through the host, so the
            // label updates even if the write has no effect.
            on = !on; ui.host.setFlag(flag, on)
        }.semantics { contentDescription = title; stateDescription = if (on) "开" else "关" },
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier.size(32.dp).then(
                    if (on) Modifier.border(1.5.dp, Ink.ink, CircleShape) else Modifier
                ), contentAlignment = Alignment.Center
            ) { Hand(if (on) "开" else "关", 18.sp, if (on) Ink.ink else Ink.pencil) }
        }
    }
    DottedRule()
}

/**
 * A null sub drops the second line, and the whole row, arrow included, is the click target.
 */
@Composable
private fun SettingRow(title: String, sub: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 56.dp)
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Body(title, 15.sp)
            sub?.let { Body(it, 12.sp, Ink.soft) }
        }
        Text("›", color = Ink.ink, fontSize = 20.sp)
    }
    DottedRule()
}

/**
 * Renders a fixed list of statements, each prefixed with a bullet, and its only action is back.
 */
@Composable
fun PrivacyScreen(back: () -> Unit) {
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start
    ) {
        BackLink("设置", back)
        TitleText("你的截图会被怎么处理", 24.sp)
        for (s in listOf(
            "只读取截图，不看你的普通照片。",
            "每张截图先在手机上识别文字。看起来和日程无关的（付款码、网页、表情包），不会离开手机。",
            "可能有日程的截图会压缩后上传给识别服务。服务器看完立刻删除，不保存图片，也不记日志。",
            "识别出的日程、对话摘要、最近 14 天的聊天原文和缩略图，只存在这台手机上，不上传、不同步。",
            "通讯录只在手机上读取，只把截图里出现的称呼对应的名字一起发过去。",
            "在设置里可以随时清空这台手机上的所有记录。"
        )) Body("· $s", 15.sp)
    }
}
