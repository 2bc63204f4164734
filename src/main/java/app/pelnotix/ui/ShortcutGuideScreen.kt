/*
 * Draws a static, scrollable guide for setting up a shortcut that records a screenshot, then
 * assigning it to back tap or the action button. All content is hard-coded text. The only actions
 * are the back link, which calls back, and the button, which calls ui.host.openBackTapGuide().
 * Step draws each numbered instruction.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 引导页：一步步教用户建快捷指令，再把它放到轻点背面或操作按钮。 */
@Composable
fun ShortcutGuideScreen(ui: TinyUi, back: () -> Unit) {
    // The fill and dotPaper modifiers come before windowInsetsPadding, so they cover the whole
    // screen while the content is inset from safeDrawing. The horizontal padding sits outside
    // verticalScroll, so the side margins stay fixed while scrolling.
    Column(
        Modifier.fillMaxSize().dotPaper()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BackLink("返回", back)
        TitleText("敲两下手机背面，\n截图就记进日程本", 26.sp)
        Body("设置一次，以后看到约时间的聊天，敲两下背面，几秒后就记好了，不用再打开 PelnoTix。", 14.sp, Ink.soft)
        Rule()

        TitleText("第一步：建一个快捷指令", 19.sp)
        Step(1, "打开「快捷指令」App，点右上角的 ＋ 新建。", "下面这个按钮可以直接打开。")
        Step(2, "点「添加操作」，搜索 截屏，添加「截屏」。", null)
        Step(3, "再搜索 PelnoTix，添加「记下这张截图」。", null)
        Step(4, "点它下面「截图」右边的「选取」，选上一步的「截屏」；再把「运行时显示」关掉。", "选好后这一行显示“截屏”，不再是“选取”。")
        Step(5, "点顶部把名字改成「PelnoTix 记下截图」，点完成。", null)
        // This is the only place the screen reads ui, and it only forwards the tap to the host.
        InkButton("打开快捷指令，新建") { ui.host.openBackTapGuide() }

        // The extra 6dp adds to the column's 14dp spacing, giving 20dp above each section divider.
        Rule(modifier = Modifier.padding(top = 6.dp))
        TitleText("第二步：放到轻点背面", 19.sp)
        Step(6, "打开 设置 → 辅助功能 → 触控 → 轻点背面。", "苹果不允许 App 直接跳到这里，需要你自己点进去。")
        Step(7, "选「轻点两下」，往下找到「PelnoTix 记下截图」选上。", null)
        Hand("好了！敲两下背面试试。", 22.sp, tilt = -1f)

        Rule(modifier = Modifier.padding(top = 6.dp))
        TitleText("也可以放到操作按钮", 19.sp)
        Body("iPhone 15 Pro 和 iPhone 16 系列机身侧面有个操作按钮：设置 → 操作按钮 → 滑到「快捷指令」→ 选「PelnoTix 记下截图」。按一下就记。", 14.sp)
        // The first padding is an outer 10dp margin outside the 60% white rounded card. The second
        // is a 14dp inset inside it.
        Box(
            Modifier.fillMaxWidth().padding(vertical = 10.dp)
                .background(Color.White.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                .padding(14.dp),
        ) { Body("记好后会在屏幕顶部显示结果。没认出具体时间的，会放进收纳袋等你决定。", 13.sp, Ink.soft) }
    }
}

/**
 * Callers pass the step numbers, so the 1 to 7 sequence across both sections is continuous only
 * because the calls above write it that way.
 */
@Composable
fun Step(n: Int, text: String, note: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(28.dp).border(1.5.dp, Ink.ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Num(n.toString(), 16.sp) }
        // weight(1f) gives the text all the width left after the 28dp circle and 12dp gap, so long
        // lines wrap.
        Column(Modifier.weight(1f).padding(top = 3.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Body(text, 15.sp)
            // A null note draws nothing and adds no spacing.
            if (note != null) Body(note, 12.sp, Ink.soft)
        }
    }
}
