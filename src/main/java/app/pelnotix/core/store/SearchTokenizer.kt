package app.pelnotix.core.store

/** Tokenizes text for search: CJK runs become single characters plus character bigrams, while
 *  other letter/digit runs are kept whole and lowercased. */
object SearchTokenizer {
    /** Split [text] into alternating runs of "CJK" vs "not CJK"; any other character ends the
     *  current run. */
    private fun runs(text: String): List<Pair<Boolean, String>> {
        val out = mutableListOf<Pair<Boolean, String>>()
        val cur = StringBuilder()
        var curIsCjk = false
        fun flush() {
            if (cur.isNotEmpty()) out += curIsCjk to cur.toString()
            cur.clear()
        }
        for (ch in text) {
            val cjk = isCjk(ch)
            if (cjk) {
                if (!curIsCjk) flush()
                curIsCjk = true
                cur.append(ch)
            } else if (ch.isLetterOrDigit()) {
                if (curIsCjk) flush()
                curIsCjk = false
                cur.append(ch.lowercaseChar())
            } else {
                flush()
            }
        }
        flush()
        return out
    }

    /** Space-separated index tokens: every CJK character and CJK bigram, plus each non-CJK run. */
    fun indexText(text: String): String {
        val toks = mutableListOf<String>()
        for ((cjk, run) in runs(text)) {
            if (cjk) {
                for (ch in run) toks += ch.toString()
                run.windowed(2).forEach { toks += it }
            } else {
                toks += run
            }
        }
        return toks.joinToString(" ")
    }

    /** Returns a search expression of quoted phrases for [text], or null if no searchable terms.
     *  A single CJK char, each CJK bigram and each non-CJK run of at least 2 chars becomes a phrase. */
    fun query(text: String): String? {
        val phrases = mutableSetOf<String>()
        for ((cjk, run) in runs(text)) {
            if (cjk) {
                if (run.length == 1) {
                    phrases += run
                } else {
                    run.windowed(2).forEach { phrases += it }
                }
            } else {
                if (run.length >= 2) phrases += run
            }
        }
        if (phrases.isEmpty()) return null
        return phrases.joinToString(" OR ") { "\"${it.replace("\"", "")}\"" }
    }

    /** The terms (same tokens [query] would search on) that appear in [content], at most 12. */
    fun matchedTerms(queryText: String, content: String): List<String> {
        val contentTokens = indexText(content).split(' ').toSet()
        val expr = query(queryText) ?: return emptyList()
        val phrases = expr.split("\" OR \"").map { it.trim('"') }
        return phrases.filter { it in contentTokens }.distinct().take(12)
    }

    /** Rough CJK ranges: CJK Unified Ideographs core plus Extension A. */
    private fun isCjk(c: Char): Boolean {
        val code = c.code
        return code in 0x4E00..0x9FFF || code in 0x3400..0x4DBF
    }
}
