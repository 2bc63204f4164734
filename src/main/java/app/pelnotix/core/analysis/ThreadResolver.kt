/*
 * Finds the conversation title in the top band of a chat screenshot's OCR lines. It also splits
 * the lines between that band and the input bar into per-speaker messages: sideOf picks a side for
 * each line, and messages merges close same-side lines.
 */
package app.pelnotix.core.analysis

import app.pelnotix.core.ocr.OcrLine
import app.pelnotix.core.ocr.OcrResult

import kotlin.math.abs

/**
 * 聊天界面里的会话解析和说话人拆分。
 *
 * 所有比例都按截屏尺寸归一化，不绑死分辨率。
 * 截不到就是 null/空，绝不抛错。
 */
object ThreadResolver {

    /** 会话标题栏所在的纵向带（顶部 ~13%）。 */
    private const val TITLE_BAND = 0.13

    /** 输入框区域（底部 ~8%）不视为聊天内容。 */
    private const val INPUT_BAR = 0.92

    /** 群聊标题常带后缀计数："群名(5)"、"项目群（12）"。 */
    private val groupCount = Regex("\\s*[(（]\\d+[)）]\\s*$")

    /** 状态栏噪声："10:32"、"98%"、"5G"、"<" 返回键、纯数字。 */
    private val statusNoise = Regex(
        "^[\\d:：%\\s.]+$|^(<|‹|返回)\\s*\\d*$|^\\d+$|5G|4G|LTE|Wi-?Fi"
    )

    /**
     * 解析会话：能从标题栏读出名字时返回，否则 null
     * （key 形如 "应用key:标题"）。
     */
    fun resolve(ocr: OcrResult): ResolvedThread? {
        // Title candidates must sit in the top band, have their centre within 0.14 of mid-width
        // and start past 0.15. Status-bar noise and bare timestamps are then removed.
        val titleCandidates = ocr.lines
            .filter { it.centerY < TITLE_BAND && abs(it.centerX - 0.5) < 0.14 && it.x > 0.15 }
            .filter { it.text.isNotBlank() && !statusNoise.containsMatchIn(it.text) && !DateCues.isBareClock(it.text) }

        // 取标题栏里最上面的那行
        val titleLine = titleCandidates.minByOrNull { it.y } ?: return null

        // For example 项目群（12） becomes 项目群; a title that ends up empty or longer than 30 characters
        // gives null.
        val title = titleLine.text.trim()
            .replace(groupCount, "")
            .trim()
            .takeUnless { it.isEmpty() || it.length > 30 }
            ?: return null

        val key = "${ocr.appHint.key}:$title"
        return ResolvedThread(key, ocr.appHint, title)
    }

    /**
     * 按说话人拆分消息气泡。
     *
     * 本机消息贴右、对方贴左。同一侧气泡连在一起（纵向间隔
     * 比字更矮）合并成一条。
     */
    fun messages(ocr: OcrResult): List<ChatMessage> {
        val body = ocr.lines
            .filter { it.centerY >= TITLE_BAND && it.centerY < INPUT_BAR }
            .sortedBy { it.y }

        val out = mutableListOf<ChatMessage>()
        var prevLine: OcrLine? = null
        for (line in body) {
            val side = sideOf(line) ?: continue
            val text = line.text.trim()
            if (text.isEmpty()) continue
            val last = out.lastOrNull()
            // Lines merge only when the gap below the previous kept line is under 0.9 of this
            // line's height, e.g. under 0.018 for a height of 0.02. Skipped lines do not reset
            // prevLine.
            val sameBubble = prevLine != null
                && last != null
                && last.side == side
                && (line.y - (prevLine.y + prevLine.h)) < line.h * 0.9
            if (sameBubble && last != null) {
                out[out.lastIndex] = last.copy(text = last.text + text)  // 同一个气泡折成多行，直接拼接
            } else {
                out.add(ChatMessage(side, text))
            }
            prevLine = line
        }
        return out
    }

    /**
     * 这行文本来自哪一侧，看不出就丢弃。
     * @return "me"（右侧）、"them"（左侧），或 null。
     */
    private fun sideOf(line: OcrLine): String? {
        if (DateCues.isBareClock(line.text)) return null  // 聊天时间戳不算消息
        return when {
            // A line that starts past 0.3 but ends at or before 0.72, or that starts exactly at
            // 0.3, belongs to neither side and is dropped.
            line.x > 0.3 && line.right > 0.72 -> "me"
            line.x < 0.3 -> "them"
            else -> null
        }
    }
}
