package app.pelnotix.ui

import androidx.compose.ui.text.font.FontFamily

/**
 * 字体捆绑：`title` 标题字体；`hand` 手写字体；`num` 数字字体。
 */
class Faces(val num: FontFamily, val hand: FontFamily, val title: FontFamily)
