package app.pelnotix.core.account

const val LANDING_URL = "https://landing.example"

/**
 * Eight characters; the class leaves out 0, 1, I, L and O.
 */
private const val CODE = "[2-9A-HJKMNP-Z]{8}"

/**
 * 从邀请文本里抠出邀请码。认两种形状：「邀请码：XXXXXXXX」，或链接的 ?c=XXXXXXXX。
 */
fun codeFromText(text: CharSequence?): String? {
    text ?: return null
    // The labelled form wins over the link parameter; ASCII and full-width colons both match.
    return ("邀请码[:：]\\s*($CODE)".toRegex().find(text) ?: "[?&]c=($CODE)".toRegex().find(text))
        ?.groupValues?.get(1)
}

/**
 * 给朋友发的邀请短信：一句人话、带链接带码。
 */
fun inviteMessage(code: String, inviter: String) =
    "$inviter 邀请你一起用 PelnoTix：零碎的事交给秘书，它排进日程、写成日记。\n" +
    "① 打开链接安装：\n$LANDING_URL/?c=$code\n" +
    "② 打开 App，输入邀请码：\n$code\n" +
    "（这个邀请码在 TinyPlayer 里也能用。仅限家人朋友私下使用，请勿转发）"
