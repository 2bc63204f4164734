/*
 * Turns a chat time phrase into a set of calendar days to tint, and shows a bottom sheet where the
 * user picks a date on a month grid and an hour and minute on a wheel. TimePickerSheet computes
 * the hinted days once per hint and now. It seeds the selected day from a future initial time,
 * else the first hinted day from today on, else tomorrow, and seeds the clock from that time or a
 * per-category default. Confirming joins the chosen date and time into a local string, converts it
 * with TimeParse in ZONE and passes the epoch milliseconds to onPick. Two drawing modifiers add a
 * tilted oval outline or a centred highlighter band behind content.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.Category

import kotlinx.datetime.LocalDate

private const val DAY_MS = 86_400_000L

/** 把聊天里的时间说法（hint）解析成月历格子里要做浅高亮的"日子键"。 */
fun hintedDays(hint: String, now: Long): Set<String> {
    // Monday is 0 and Sunday is 6, so on a Wednesday todayWeekday is 2.
    val todayWeekday = ldt(now).dayOfWeek.ordinal // 0=周一
    // Subtracts whole days but keeps the time of day, so thisMon is the same clock time on this
    // week's Monday; on a Wednesday it is now minus 2 days.
    val thisMon = now - todayWeekday * DAY_MS
    // Order matters because the phrases contain one another: 下周末 is tested before 下周, and 这周末
    // before 这周, or a weekend hint would tint a whole week. Only the first matching branch counts.
    return when {
        "下周末" in hint -> hintedDaysRange(thisMon, 12, 2)
        "下周" in hint || "下星期" in hint -> hintedDaysRange(thisMon, 7, 7)
        "这周末" in hint || "周末" in hint -> hintedDaysRange(thisMon, 5, 2)
        "后天" in hint -> setOf(dateKey(now + 2 * DAY_MS))
        "明天" in hint || "明晚" in hint -> setOf(dateKey(now + DAY_MS))
        "这周" in hint || "本周" in hint -> hintedDaysRange(thisMon, todayWeekday, 7 - todayWeekday)
        else -> emptySet()
    }
}

/**
 * Covers `length` days starting `offset` days after Monday. 12 and 2 give next Saturday and
 * Sunday. On a Wednesday, `todayWeekday` with `7 - todayWeekday` gives 5 days, Wednesday through Sunday.
 */
private fun hintedDaysRange(thisMon: Long, offset: Int, length: Int): Set<String> =
    (0 until length).map { dateKey(thisMon + (offset + it) * DAY_MS) }.toSet()

/**
 * 时间选择 sheet：月历 + 时分滚轴 + 底部确认按钮；点遮罩或"取消"关闭。
 */
@Composable
fun TimePickerSheet(
    initial: Long?, now: Long, title: String, category: Category,
    hint: String,
    onCancel: () -> Unit,
    onPick: (Long) -> Unit,
) {
    val todayD = ldt(now).date
    val hinted = remember(hint, now) { hintedDays(hint, now) }
    // A past or missing initial time is ignored, so the sheet never opens on a moment already
    // gone.
    val initialUseful = initial?.takeIf { it > now }
    // Chosen once and not recomputed: the initial date, else the earliest hinted day not before
    // today, compared as ISO date strings, else tomorrow.
    var selected by remember {
        mutableStateOf(initialUseful?.let { ldt(it).date }
            ?: hinted.sorted().firstOrNull { it >= todayD.toString() }?.let { LocalDate.parse(it) }
            ?: plusDays(todayD, 1))
    }
    // The shown month starts at the selected date's month, then moves on its own when the grid
    // pages.
    var viewMonth by remember { mutableStateOf(firstOfMonth(selected)) }
    // For example, a MEAL with no usable initial time starts at 18:30.
    val (defH, defM) = defaultTime(category)
    var hour by remember { mutableStateOf(initialUseful?.let { ldt(it).hour } ?: defH) }
    var minute by remember { mutableStateOf(initialUseful?.let { ldt(it).minute } ?: defM) }

    // Tapping the dim backdrop anywhere outside the panel cancels, with no ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.ink.copy(alpha = 0.35f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() },
        contentAlignment = Alignment.BottomCenter,
    ) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Ink.paper, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { /* 拦截穿透，面板内点击不关 */ }
            // 底部让出导航条等安全区
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TitleText(title, size = 19.sp, modifier = Modifier.weight(1f))
            TextLink("取消", color = Ink.soft, onClick = onCancel)
        }
        MonthGrid(
            month = viewMonth, onMonth = { viewMonth = it },
            today = todayD, selected = selected, onSelect = { selected = it },
            hinted = hinted,
        )
        // The caption appears only when at least one day is tinted.
        if (hinted.isNotEmpty()) {
            Body("淡黄色是聊天里说到的日子", size = 12.sp, color = Ink.soft)
        }
        TimeWheel(hour, minute, { h, m -> hour = h; minute = m }, Modifier.fillMaxWidth().height(170.dp))
        val pad = ::twoDigits
        // month.ordinal is zero-based, so adding 1 gives the calendar month number; a pick of the
        // 5th at 9:05 reads 5日 with 09:05.
        val timeLabel = "${selected.month.ordinal + 1}月${selected.day}日 ${weekdayOf(selected)} ${pad(hour)}:${pad(minute)}，就这个时间"
        // Builds a local date-time from the selected date, then T, then a time such as 09:05; if
        // TimeParse returns null, onPick is not called and the sheet stays open.
        InkButton(timeLabel, onClick = {
            TimeParse.toEpochMs("${selected}T${pad(hour)}:${pad(minute)}", ZONE)?.let { onPick(it) }
        })
    }
    }
}

/** 科目默认钟点：聚餐傍晚、会议下午、出行上午、其他下午。 */
private fun defaultTime(category: Category) = when (category) {
    Category.MEAL -> 18 to 30
    Category.MEETING -> 15 to 0
    Category.TRAVEL -> 9 to 0
    Category.OTHER -> 15 to 0
}

/**
 * Going through epoch days carries over month and year ends, so January 31 plus 1 is February 1.
 */
private fun plusDays(d: LocalDate, n: Int): LocalDate =
    LocalDate.fromEpochDays(d.toEpochDays() + n)

private fun weekdayOf(d: LocalDate) =
    listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[d.dayOfWeek.ordinal]

/**
 * Pads to at least two digits: 7 becomes 07, and 12 stays 12.
 */
private fun twoDigits(n: Int) = n.toString().padStart(2, '0')

/** 手绘圈圈：背后一圈轻轻歪一点的椭圆描边，可选虚线。 */
fun Modifier.inkCircle(color: Color, dashed: Boolean = false) = this.drawBehind {
    val sw = 1.6.dp.toPx()
    val inset = 3.dp.toPx()
    val w = size.width - inset * 2
    val h = size.height - inset * 2
    // The oval keeps a 1.25 to 1 width-to-height ratio and takes the largest width that fits both
    // sides; for w 100 and h 40, diameter is 50 and the oval is 50 by 40.
    val diameter = minOf(w, h * 1.25f)
    // Rotates the canvas by -8 degrees about the centre of the drawing area, giving the hand-drawn
    // tilt; dashed outlines alternate 6 px on and 6 px off.
    rotate(degrees = -8f) {
        drawOval(
            color = color,
            topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter / 1.25f) / 2f),
            size = Size(diameter, diameter / 1.25f),
            style = Stroke(
                width = sw,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(6f, 6f)) else null,
            ),
        )
    }
}

/** 荧光笔：文字背后一段垂直居中的色带。 */
fun Modifier.highlighterBand(): Modifier = this.drawBehind {
    // The band covers 42 percent of the height, centred vertically; for a height of 50 px it is 21
    // px tall and starts at 14.5 px.
    val bandH = size.height * 0.42f
    val top = (size.height - bandH) / 2f
    drawRect(
        color = Ink.highlight,
        topLeft = Offset(0f, top),
        size = Size(size.width, bandH),
    )
}
