package app.pelnotix.shots

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

private val font by lazy {
    Typeface.createFromFile(File("src/main/resources/composeResources/app.pelnotix.ui.res/font/long_cang.ttf"))
}

/**
 * A WeChat-like chat screenshot drawn in code and written as PNG: [title] centred in the title bar, a
 * time stamp, what they [said] in a white bubble on the left and "好的" in a green one on the right.
 */
fun chatPng(file: File, title: String, said: String): File {
    val w = 720; val h = 1280
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(Color.rgb(237, 237, 237))
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = font; textSize = 44f; color = Color.BLACK }
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    c.drawText(title, (w - text.measureText(title)) / 2, 90f, text)
    val stamp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 30f; color = Color.GRAY }
    c.drawText("21:30", (w - stamp.measureText("21:30")) / 2, 200f, stamp)
    var y = 250f
    fun bubble(s: String, right: Boolean) {
        val tw = text.measureText(s)
        val x = if (right) w - 40f - tw - 40f else 40f
        fill.color = if (right) Color.rgb(149, 236, 105) else Color.WHITE
        c.drawRoundRect(RectF(x, y, x + tw + 40f, y + 80f), 12f, 12f, fill)
        c.drawText(s, x + 20f, y + 56f, text)
        y += 130f
    }
    bubble(said, false)
    bubble("好的", true)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")

/** [days] from today in Shanghai, at [hour]:00, in epoch ms. */
fun shanghaiMs(days: Long, hour: Int): Long =
    LocalDate.now(SHANGHAI).plusDays(days).atTime(hour, 0).atZone(SHANGHAI).toInstant().toEpochMilli()

/** How the app's receipts name that day and hour, e.g. "3月6日 周五 19:00". */
fun receiptDay(days: Long, hour: Int): String {
    val d = LocalDate.now(SHANGHAI).plusDays(days)
    return "${d.monthValue}月${d.dayOfMonth}日 周${"一二三四五六日"[d.dayOfWeek.value - 1]} ${"%02d".format(hour)}:00"
}
