// Stands in for the server's language and speech models behind /extract, /understand and /voice:
// plain rules over what each request carries (dates and times by Cues.kt). No model, no fixed answers.
package stubs.server

import app.pelnotix.core.analysis.DateCues
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.*
import java.util.Base64
import kotlinx.serialization.json.*

internal fun j(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })
private fun el(v: Any?): JsonElement = when (v) {
    is JsonElement -> v; is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::el)); else -> JsonPrimitive(v.toString())
}
internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.o(k: String) = this[k] as? JsonObject
internal fun JsonObject.a(k: String) = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

internal object Model {
    private val zone = ZoneId.of("Asia/Shanghai")
    private fun base(iso: String?) = runCatching { OffsetDateTime.parse(iso) }.getOrElse { OffsetDateTime.now(zone) }
    private fun category(t: String) = listOf("meal" to "饭|餐|吃|火锅|咖啡|茶", "travel" to "航班|登机|车次|高铁|火车|机场|出发",
        "meeting" to "会|面试|讨论|培训").firstOrNull { Regex(it.second).containsMatchIn(t) }?.first ?: "other"
    private val askWords = Regex("要不要|能不能|是不是|可不可以|去不去|吗|还是")
    private fun title(line: String, max: Int) = Cues.strip(line).ifEmpty { line }.take(max)

    /** A chat gets its thread title; every line with a date or time cue becomes a create action. */
    fun extract(r: JsonObject): JsonObject {
        val base = base(r.s("taken_at"))
        val lines = r.s("ocr_text").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
        val body = lines.filterNot(DateCues::isBareClock)
        val key = r.o("thread")?.s("key")
        val chat = key != null || lines.size > body.size
        val threadTitle = key?.substringAfter(':') ?: body.firstOrNull { l -> l.length in 2..16 && l.any { it.code in 0x4E00 until 0xA000 } }?.takeIf { chat }
            ?.replace(Regex("\\s*[(（]\\d+[)）]$"), "")
        val actions = body.mapNotNull { line ->
            val w = Cues.at(line, base) ?: return@mapNotNull null
            j("op" to "create", "title" to title(line, 20), "category" to category(line), "start" to w.start,
                "all_day" to w.allDay, "evidence" to listOf(line), "confidence" to w.confidence,
                "missing" to if (w.start == null) listOf("date") else null)
        }
        return j("kind" to if (chat) "chat" else "other", "actions" to actions, "thread" to threadTitle?.let {
            j("title" to it, "app" to key?.substringBefore(':', "")?.ifEmpty { null },
                "summary" to body.filter { l -> l != it }.takeLast(3).joinToString("；").take(120))
        })
    }

    fun understand(r: JsonObject): JsonObject {
        val base = base(r.s("captured_at"))
        val ctx = r.o("context") ?: j()
        return when (r.s("kind")) {
            "journal" -> journal(r.o("journal") ?: j())
            "audio" -> seconds(r.s("audio"), r).let { sec ->
                val said = "一段 $sec 秒的录音"
                // In this stub an audio capture is never heard: only its length goes into the
                // reply, and the title, summary and raw text are a fixed sentence built from that
                // number of seconds, with no intent other than "note".
                j("intent" to "note", "title" to "录音 $sec 秒", "summary" to said, "raw_text" to said)
            }
            "link" -> {
                val url = (r.s("url") ?: r.s("text")).orEmpty().trim()
                val host = runCatching { java.net.URI(url).host?.removePrefix("www.") }.getOrNull() ?: url.take(30)
                j("intent" to "note", "title" to host, "summary" to "链接：$url", "raw_text" to url,
                    "items" to listOf(j("kind" to "todo", "text" to "看看 $host 的链接", "detail" to url)))
            }
            else -> {
                val text = r.s("text").orEmpty().trim()
                ctx.o("asking")?.let { return answer(text, it, ctx, base) }
                command(text, ctx, base)?.let { return it }
                val lines = text.split(Regex("(?<=[？?])|[\\n。；;！!]+")).map { it.trim() }.filter { it.isNotEmpty() }
                j("intent" to "note", "title" to title(lines.firstOrNull() ?: text, 16), "summary" to text.take(80),
                    "raw_text" to text, "items" to lines.map { item(it, base) })
            }
        }
    }

    private fun item(line: String, base: OffsetDateTime): JsonObject {
        val w = Cues.at(line, base)
        val q = question(line)
        if (w == null && q == null) return j("kind" to "todo", "text" to line.take(40))
        return j("kind" to "event", "text" to title(if (q == null) line else askWords.replace(line, ""), 30), "category" to category(line), "start" to w?.start,
            "all_day" to w?.allDay, "evidence" to listOf(line), "confidence" to (w?.confidence ?: 0.6), "needs_decision" to q)
    }

    /** A line that asks gets a decision: its two sides ("要不要" → 要 / 不要) or 好 / 不了, and 先放着. */
    private fun question(line: String): JsonObject? {
        if (!Regex("[？?]$|$askWords").containsMatchIn(line)) return null
        val yes = Regex("(.)不\\1").find(line)?.groupValues?.get(1) ?: "好"
        val options = listOf(yes to "yes", (if (yes == "好") "不了" else "不$yes") to "no", "先放着" to "later")
        return j("question" to line, "options" to options.map { (l, a) -> j("label" to l, "action" to a) })
    }

    /** The reply to a decision the app asked about ([asking]): schedule it, drop it, or leave it. */
    private fun answer(text: String, asking: JsonObject, ctx: JsonObject, base: OffsetDateTime): JsonObject {
        val id = asking.s("item_id")
        val known = ctx.a("items").firstOrNull { it.s("id") == id }
        val subject = known?.s("text") ?: asking.s("question").orEmpty()
        val clean = title(askWords.replace(subject, ""), 30)
        val (actions, say) = when {
            Regex("先放|再说|later|以后").containsMatchIn(text) -> emptyList<JsonObject>() to "好，先放着。"
            Regex("^(不|别|没|no)").containsMatchIn(text) -> listOf(j("op" to "dismiss", "target_id" to id)) to "好，「$clean」不办了。"
            else -> {
                // A known time at midnight stands for a whole day.
                val w = known?.s("when")?.let { val day = it.length == 10 || it.drop(10).startsWith("T00:00:00"); Cues.When(if (day) it.take(10) else it, day, 0.9) }
                    ?: Cues.at("${asking.s("question").orEmpty()} $text", base)
                val add = if (w?.start == null) j("kind" to "todo", "text" to clean, "detail" to text)
                else j("kind" to "event", "text" to clean, "detail" to text, "category" to category(subject), "start" to w.start,
                    "all_day" to w.allDay, "evidence" to listOf(subject, text), "confidence" to 0.9)
                listOf(j("op" to "dismiss", "target_id" to id), j("op" to "add_item", "item" to add)) to "好，排上「$clean」。"
            }
        }
        return j("intent" to "command", "title" to clean.take(12), "actions" to actions, "say" to say)
    }

    private val verbs = listOf(
        "complete" to Regex("^(完成|做完了?|办完了?|搞定了?|划掉|complete|done)\\s*", RegexOption.IGNORE_CASE),
        "cancel" to Regex("^(取消|cancel)\\s*", RegexOption.IGNORE_CASE),
        "move" to Regex("^(改到|挪到|推迟到|推到|移到|改期|move)\\s*", RegexOption.IGNORE_CASE),
    )
    private class Target(val id: String, val text: String, val todo: Boolean, val start: String?)
    private fun grams(s: String) = s.filter { it.isLetterOrDigit() }.let { t -> t.map { "$it" } + t.windowed(2) }.toSet()

    /** A line starting with a command word acts on the item or event from the context it names best. */
    private fun command(text: String, ctx: JsonObject, base: OffsetDateTime): JsonObject? {
        val (verb, m) = verbs.firstNotNullOfOrNull { (v, re) -> re.find(text)?.let { v to it } } ?: return null
        val rest = text.substring(m.range.last + 1)
        val targets = ctx.a("items").mapNotNull { o -> o.s("id")?.let { Target(it, o.s("text").orEmpty(), o.s("kind") != "event", o.s("when")) } } +
            ctx.a("events").mapNotNull { o -> o.s("id")?.let { Target(it, (o.s("title") ?: o.s("text")).orEmpty(), false, o.s("start")) } }
        val want = grams(Cues.strip(rest))
        val best = targets.maxByOrNull { (grams(it.text) intersect want).size }?.takeIf { (grams(it.text) intersect want).isNotEmpty() }
        val due = best?.let { b ->
            val day = runCatching { LocalDate.parse(b.start!!.take(10)) }.getOrNull() ?: base.toLocalDate()
            Cues.at(rest, base, day)?.start
        }
        val (action, say) = when {
            best == null -> j("op" to "ask", "question" to "你说的是哪一条？", "options" to targets.take(3).map { it.text }) to null
            verb == "complete" -> j("op" to "complete", "target_id" to best.id) to "好，划掉「${best.text}」。"
            verb == "cancel" -> j("op" to if (best.todo) "dismiss" else "cancel_event", "target_id" to best.id) to "好，取消「${best.text}」。"
            due == null -> j("op" to "ask", "question" to "「${best.text}」改到什么时候？") to null
            else -> j("op" to if (best.todo) "set_due" else "move_event", "target_id" to best.id, "due" to due) to "好，「${best.text}」改到 ${due.take(16).replace('T', ' ')}。"
        }
        return j("intent" to "command", "title" to text.take(12), "actions" to listOf(action), "say" to say)
    }

    /** A journal draft from the day's material; one equal to [JournalMaterial.exclude] is written again under other headings. */
    private fun journal(m: JsonObject): JsonObject {
        val day = m.s("day").orEmpty()
        fun draft(labels: List<String>): String {
            fun part(label: String, xs: List<String>) = xs.filter { it.isNotBlank() }
                .takeIf { it.isNotEmpty() }?.joinToString("；", "$label：", "。")
            val parts = listOfNotNull(
                m.s("own_text")?.takeIf { it.isNotBlank() },
                part(labels[0], m.a("events").map { "${it.s("when").orEmpty()} ${it.s("text").orEmpty()}".trim() }),
                part(labels[1], (m["done"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }),
                part(labels[2], m.a("entries").map { e -> e.s("title")?.takeIf { it.isNotBlank() } ?: e.s("raw").orEmpty().take(30) }),
            )
            return if (parts.isEmpty()) "$day 没有留下什么记录。" else parts.joinToString("\n")
        }
        val first = draft(listOf("日程", "做完了", "记下了"))
        return j("intent" to "journal", "title" to day,
            "draft" to (first.takeIf { it != m.s("exclude") } ?: draft(listOf("这天的安排", "办完的事", "随手记"))))
    }

    /** Length of the recording: duration_ms when sent, else read from the WAV header. */
    private fun seconds(audio: String?, r: JsonObject): Long = (r["duration_ms"] as? JsonPrimitive)?.longOrNull?.let { it / 1000 }
        ?: runCatching {
            // The length is taken from a canonical 44-byte WAV header, with the byte rate at
            // offset 28. Other audio, or a header with extra chunks, gives a wrong or zero length
            // here, because any failure falls back to 0.
            val b = Base64.getDecoder().decode(audio!!)
            (b.size - 44L) / ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(28)
        }.getOrDefault(0L)

    fun voice(r: JsonObject): JsonObject {
        val sec = seconds(r.s("audio"), r)
        val at = runCatching { OffsetDateTime.parse(r.s("recorded_at")).toLocalTime().toString().take(5) }.getOrDefault("")
        // The transcript is a fixed sentence built from the length alone. The recorded words are
        // never read, so no reply from this stub carries what was said.
        return j("transcript" to "（一段 $sec 秒的录音）", "title" to "$at 的录音".trim(), "note" to "· 录于 $at，长 $sec 秒")
    }
}
