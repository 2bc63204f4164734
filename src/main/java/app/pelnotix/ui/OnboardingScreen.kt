/*
 * Renders a single onboarding page that asks for photo, calendar and notification access, then
 * lets the user continue or skip. Each permission row has its own remembered granted flag. A row's
 * flag starts from what the host reports, where the host can report it, and changes only through
 * the callback of the matching host request. The start button and the skip link share one finish
 * lambda. It records the onboarded flag through the host and then calls done.
 */
package app.pelnotix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Set once the user starts or skips onboarding.
const val FLAG_ONBOARDED = "onboarded"

@Composable
fun OnboardingScreen(ui: TinyUi, done: () -> Unit) {
    // Grants arrive later, so we read them back after each request resolves.
    val photosGranted =
        remember { mutableStateOf(ui.host.photoAccess() == "full" || ui.host.photoAccess() == "limited") }
    // Calendar access is read once, when this screen first composes.
    val calendarGranted = remember { mutableStateOf(ui.host.calendarAccess()) }
    // Notification state is never read from the host, so this row shows as not allowed until a
    // request callback reports true.
    val notifyGranted = remember { mutableStateOf(false) }
    // Keyed on ui and done, so recompositions keep the same lambda unless either input changes.
    // The flag is written before done runs.
    val finish = remember(ui, done) {
        {
            ui.host.setFlag(FLAG_ONBOARDED, true)
            done()
        }
    }
    // Content stacks from the top; the weighted spacer pushes the buttons to the bottom.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .dotPaper()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(30.dp))
        Hand(
            "零碎的事，交给秘书",
            size = 30.sp,
            tilt = -1.5f,
        )
        Body(
            "截图、随口一句、转来的链接、敲几个字，记下来就行。秘书整理好：该办的排进日程，当天的写成日记。",
            size = 15.sp,
            color = Ink.soft,
            modifier = Modifier.padding(top = 10.dp),
        )
        Rule(modifier = Modifier.padding(top = 18.dp))
        // The photo row counts "full" and "limited" as granted. Any other access string leaves the
        // row clickable, so the user can ask again.
        Permission(
            title = "看相册里的新截图",
            detail = "新截图自动记下，无关的会标出来",
            granted = photosGranted.value,
            onClick =
                remember(ui) {
                    { ui.host.requestPhotoAccess { access -> photosGranted.value = access == "full" || access == "limited" } }
                },
        )
        Permission(
            title = "写进日历",
            detail = "单独建一个“PelnoTix”日历，随时可以整个删掉",
            granted = calendarGranted.value,
            onClick = remember(ui) { { ui.host.requestCalendarAccess { granted -> calendarGranted.value = granted } } },
        )
        Permission(
            title = "整理好了告诉你",
            detail = "一条静默通知，可以直接撤销",
            granted = notifyGranted.value,
            onClick = remember(ui) { { ui.host.requestNotifications { granted -> notifyGranted.value = granted } } },
        )
        Body(
            "麦克风在你第一次录音时再问。",
            size = 12.sp,
            color = Ink.soft,
            modifier = Modifier.padding(top = 14.dp),
        )
        Spacer(Modifier.weight(1f))
        InkButton("开始用", onClick = finish)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Skipping calls the same finish as the start button, so skipping also stores
            // FLAG_ONBOARDED as true.
            TextLink("先跳过，以后再说", color = Ink.soft, size = 14.sp, onClick = finish)
        }
    }
}

/**
 * Draws one permission row followed by a dotted separator. When granted is true, the click is
 * disabled and the label switches to a muted check mark. The caller owns the granted state and
 * passes it in.
 */
@Composable
private fun Permission(
    title: String,
    detail: String,
    granted: Boolean,
    onClick: () -> Unit,
) {
    // A granted row is no longer clickable.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 64.dp)
                .clickable(role = Role.Button, enabled = !granted, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all remaining width, which keeps the status label against the
        // right edge.
        Column(Modifier.weight(1f)) {
            Body(title, size = 16.sp, bold = true)
            Body(detail, size = 12.sp, color = Ink.soft)
        }
        Text(
            text = if (granted) "✓ 已允许" else "允许 ›",
            color = if (granted) Ink.soft else Ink.bluePen,
            fontSize = 13.sp,
        )
    }
    // The separator is drawn outside the clickable Row, so it is not part of the tap area.
    DottedRule()
}
