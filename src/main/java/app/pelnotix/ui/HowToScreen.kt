/*
 * Renders a scrollable help page in Chinese covering how to capture notes, how to give edit
 * commands, where the timeline, schedule and diary live, and how to correct mistakes. Navigation
 * is left to the caller through two callbacks: back for the return link and openShortcutGuide for
 * the back-tap setup link.
 */
package app.pelnotix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HowToScreen(back: () -> Unit, openShortcutGuide: () -> Unit) {
    // Modifier order matters: dotPaper comes before the safe-drawing insets and the horizontal
    // padding, so it is sized to the full screen, while verticalScroll comes last so the scrolling
    // content stays inside the insets.
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp, vertical = 0.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BackLink("返回", back)
        TitleText("怎么用", 26.sp)
        Body("零碎的事交给秘书。截图、随口一句、转来的链接、敲几个字，记下来就行；秘书整理好，该办的排进日程，当天的写成日记。", size = 14.sp, color = Ink.soft)

        Rule()

        TitleText("怎么记", 19.sp)
        Step(1, "截图，不用管。新截图自动进时间线。聊天、会议通知、行程单、活动海报都行。",
            "没有时间地点线索的截图会标\u201c没看出要记的\u201d，点开可以让秘书再看。")
        // The hint text branches on isAndroid, because the share sheet needs an extra step to add
        // the app only on the non-Android path.
        Step(2, "在别的 App 里分享给它。微信里的链接、相册里的图，点\u201c分享\u201d → PelnoTix。",
            if (isAndroid) "分享面板里选 PelnoTix。" else "分享里找不到 PelnoTix？把那排 App 图标划到最右，点\u201c更多\u201d，把 PelnoTix 加进去。")
        Step(3, "下面说一句。底部输入条：打字记一笔，点 ◉ 说一段，点 ▣ 从相册选。",
            "说的话逐字转写，再整理成分点的文字。")
        // Step 4 and its setup link appear only when isAndroid is false, so Android shows steps
        // 1–3.
        if (!isAndroid) Step(4, "敲两下手机背面开始录音。",
            "要先设置一次，两分钟。")
        if (!isAndroid) TextLink("怎么设置轻点背面 ›", onClick = openShortcutGuide, size = 14.sp)

        Rule(modifier = Modifier.padding(top = 6.dp))
        TitleText("吩咐它", 19.sp)
        Body("同一个输入条，直接说要改什么：\u201c把周五的饭改到周六\u201d\u201c转钱的事明天中午\u201d\u201c合同下周再带\u201d。它办完会回一句，列出改了哪里，点\u201c撤销\u201d能退回。拿不准的会问你，比如\u201c去不去\u201d。", size = 15.sp)

        Rule(modifier = Modifier.padding(top = 6.dp))
        TitleText("东西在哪", 19.sp)
        Body("· 时间线：记下什么就是什么，秘书处理到哪都标着。点一条看原件和它整理出来的。", size = 15.sp)
        Body("· 日程：秘书排出来的日程和待办，按天。要你定的放最上面。系统日历里有一个单独的「PelnoTix」日历，到时候会提醒你。", size = 15.sp)
        Body("· 日记：每天晚上秘书从时间线和日程写一篇，你补几句。", size = 15.sp)

        Rule(modifier = Modifier.padding(top = 6.dp))
        TitleText("记错了怎么办", 19.sp)
        // The bottom padding on the last paragraph keeps it clear of the screen edge once scrolled
        // to the end.
        Body("点进那件事，右上角\u201c修改\u201d可以改时间和地点；不要了就\u201c划掉这件事\u201d，日历里也会一起删掉。", size = 15.sp, modifier = Modifier.padding(bottom = 24.dp))
    }
}
