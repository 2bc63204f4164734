/*
 * Tests text for date, time-of-day and bare chat-timestamp cues using fixed regular expressions;
 * each check only reports whether any pattern matches and extracts nothing.
 */
package app.pelnotix.core.analysis

/** 自然语言里出现的日期、星期与时刻线索。 */
object DateCues {
    private const val CN_NUM = "[零一二两三四五六七八九十0-9]"

    private val weekday = Regex("(下下?|这|本|上)?(周|星期|礼拜)[一二三四五六日天1-7]")
    private val relativeDay = Regex("今天|明天|后天|大后天|今晚|明晚|明早|明天早上|今早|今儿|明儿|改天|下周|下个月|月底|周末")
    /**
     * The bare 号 form refuses a digit or 月 just before it, so it only matches from the start of a
     * number, and the d/d form refuses a third digit, so 3/150 is not read as a date.
     */
    private val explicitDate = Regex(
        "\\d{4}[-/.年]\\d{1,2}[-/.月]\\d{1,2}日?" +
            "|\\d{1,2}月\\d{1,2}[日号]" +
            "|\\d{1,2}/\\d{1,2}(?!\\d)" +
            "|(?<![0-9月])\\d{1,2}号" +
            "|${CN_NUM}{1,3}月${CN_NUM}{1,3}[日号]"
    )

    // 阿拉伯数字时刻：14:30、08：05……
    private val clockTime = Regex("(?<!\\d)([01]?\\d|2[0-3])[:：][0-5]\\d(?!\\d)")
    // 中文口语时刻：下午三点、八点半、3点一刻……
    private val spokenTime =
        Regex("(早上|上午|中午|下午|傍晚|晚上|凌晨)?${CN_NUM}{1,3}点(半|一刻|三刻|${CN_NUM}{1,2}分?)?")
    // 模糊时段词也算一种时间线索
    private val partOfDay = Regex("早上|上午|中午|午饭|下午|傍晚|晚上|今晚|明晚|夜里|凌晨")

    fun hasDate(text: String): Boolean =
        weekday.containsMatchIn(text) || relativeDay.containsMatchIn(text) || explicitDate.containsMatchIn(text)

    /**
     * A vague part-of-day word on its own, such as 晚上, is enough for this to return true.
     */
    fun hasTime(text: String): Boolean =
        clockTime.containsMatchIn(text) || spokenTime.containsMatchIn(text) || partOfDay.containsMatchIn(text)

    /** 短到只剩聊天戳（可能带"昨天/周二"前缀）。 */
    fun isBareClock(text: String): Boolean =
        Regex(
            "^\\s*(昨天|今天|前天|星期.|周.|Yesterday|Today|(Mon|Tue|Wed|Thu|Fri|Sat|Sun)[a-z]*|\\d{1,2}月\\d{1,2}日|\\d{1,2}/\\d{1,2})?\\s*(上午|下午|晚上|AM|PM)?\\s*([01]?\\d|2[0-3])[:：][0-5]\\d\\s*(AM|PM)?\\s*$",
            RegexOption.IGNORE_CASE
        ).matches(text)
}
