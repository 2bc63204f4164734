package app.pelnotix.account

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.pelnotix.AppHarness
import org.junit.Test

/**
 * From settings, opens the how-to guide and checks that its share-sheet line shows while its
 * back-tap recording line does not; then goes back, opens the screenshot privacy page and checks
 * its point that only screenshots are read.
 */
class J21GuidesTest : AppHarness() {
    @Test
    fun readsHowToAndPrivacyFromSettings() {
        launch()
        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("怎么用 PelnoTix")
        compose.onNodeWithText("怎么用 PelnoTix").performScrollTo().performClick()
        waitForText("怎么记")
        compose.onNodeWithText("分享面板里选 PelnoTix。").assertExists()
        compose.onNodeWithText("敲两下手机背面开始录音。").assertDoesNotExist()
        compose.onNodeWithText("返回").performClick()
        waitForText("我的截图会被怎么处理")
        compose.onNodeWithText("我的截图会被怎么处理").performScrollTo().performClick()
        waitForText("你的截图会被怎么处理")
        compose.onNodeWithText("· 只读取截图，不看你的普通照片。").assertExists()
    }
}
