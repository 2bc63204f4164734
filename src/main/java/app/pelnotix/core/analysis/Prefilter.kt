/*
 * Decides whether OCR text is worth schedule analysis, returning a Verdict whose reason names the
 * deciding rule. The text overload drops lines that are only a chat timestamp, then applies its
 * rules in a fixed order: strong keyword, too little text, deny keyword, date cue, time cue, weak
 * keyword; the first rule that fires decides.
 */
package app.pelnotix.core.analysis

import app.pelnotix.core.ocr.OcrResult

/**
 * 关键词预判：判断这段文字是否含日程线索。
 *
 * - 强词：识别到就直接放行。
 * - 反例：付款码/验证码等，没有强词就判为无关。
 * - 日期或时间线索（只凭时刻也算）就放行；否则看弱词（"约/吃饭/ddl"）。
 *
 * 全文没有时间也没有安排类关键词，直接判为无关。
 */
object Prefilter {

    data class Verdict(val relevant: Boolean, val reason: String)

    private val strongKeywords = listOf(
        "航班", "登机", "登机口", "值机", "车次", "检票", "候车", "座位号",
        "行程单", "电子客票", "腾讯会议", "会议号", "会议室", "飞书会议",
        "钉钉会议", "视频会议", "日程邀请", "会议邀请", "预约成功",
        "预订成功", "入住", "退房", "面试", "开会"
    )

    private val weakKeywords = listOf(
        "会议", "约", "吃饭", "饭", "一起", "喝茶", "喝酒", "咖啡", "奶茶",
        "下午茶", "火锅", "烧烤", "逛街", "爬山", "打球", "健身", "聚餐",
        "见面", "集合", "碰头", "出发", "到时候", "不见不散", "老地方",
        "预约", "预订", "订了", "截止", "ddl", "DDL", "上课", "培训",
        "活动", "演出", "电影", "看展", "婚礼", "生日", "聚会", "接你",
        "来接", "改到", "推迟", "取消", "改期", "延期", "提前"
    )

    private val denyKeywords = listOf(
        "付款码", "收款码", "扫一扫", "向商家付款", "验证码", "动态码",
        "支付成功", "交易成功", "余额", "零钱明细"
    )

    fun judge(ocr: OcrResult): Verdict = judge(ocr.fullText)

    fun judge(text: String): Verdict {
        if (text.isBlank()) return Verdict(false, "no_text")

        // 只含时间戳的行不算判据
        val effective = text.lines().filterNot(DateCues::isBareClock).joinToString("\n")
        /**
         * Only letters and digits count toward the five-character minimum, and a CJK character
         * counts as a letter.
         */
        val textLen = effective.count { it.isLetterOrDigit() }

        /**
         * Strong keywords are checked before the length and deny checks, so a lone 面试 is still
         * accepted.
         */
        if (strongKeywords.any { effective.contains(it) }) return Verdict(true, "strong_keyword")
        if (textLen < 5) return Verdict(false, "too_little_text")
        if (denyKeywords.any { effective.contains(it) }) return Verdict(false, "payment_or_code")

        val hasDate = DateCues.hasDate(effective)
        val hasTime = DateCues.hasTime(effective)
        val hasPlan = weakKeywords.any { effective.contains(it) }

        /**
         * All three positive branches accept; their order only decides which reason is reported.
         */
        return when {
            hasDate -> Verdict(true, "has_date")
            hasTime -> Verdict(true, "has_time")
            hasPlan -> Verdict(true, "plan_word")
            else -> Verdict(false, "no_schedule_cue")
        }
    }
}
