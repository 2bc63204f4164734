/*
 * Fixed ARGB colour palette for the paper-notebook look: paper, dots, pen inks, pencil, tape,
 * highlighter and kraft tones.
 */
package app.pelnotix.ui

import androidx.compose.ui.graphics.Color

object Ink {
    val paper = Color(0xFFF7F3EA)          // 纸 — 比纯白更暖
    val dot = Color(0xFFD6CFC0)            // 格点（很淡）
    val ink = Color(0xFF22201C)            // 钢笔主色
    val soft = Color(0xFF5B564C)           // 铅笔/次要
    val redPen = Color(0xFFB8352A)         // 红笔
    val bluePen = Color(0xFF2C4F8C)        // 蓝墨
    val pencil = Color(0xFF8C8679)         // 铅笔
    /**
     * The alpha byte 0x9E is 158 of 255, about 62% opacity, so content underneath still shows
     * through.
     */
    val tape = Color(0x9EE2C468)           // 胶带（半透明黄）
    val tapeBlue = Color(0x9996B8D6)       // 胶带（灰蓝）
    val highlight = Color(0x80FFD500)      // 荧光笔
    val kraft = Color(0xFFD9C4A0)          // 牛皮纸
    val kraftInk = Color(0xFF4A3F2E)
}
