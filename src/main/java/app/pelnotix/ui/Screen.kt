/*
 * Defines every screen the UI can show as a closed set. Fixed pages are singletons, and detail
 * pages are data classes that carry the id or text they need. This lets a when expression over
 * Screen be checked for exhaustiveness.
 */
package app.pelnotix.ui

sealed interface Screen {
    data object Home : Screen
    data object Inbox : Screen
    /** 对话式添加日程。 */
    data object Log : Screen
    /** 日记本。 */
    data object JournalList : Screen
    /**
     * The day string is stored as given and its format is not checked here.
     */
    data class JournalDay(val day: String) : Screen
    /** 声音备忘。 */
    data object Voice : Screen
    data object Settings : Screen
    /** 我（Profile）。 */
    data object Profile : Screen
    data object HowTo : Screen
    /** 咒语库（常用指令模板）。 */
    data object Phrase : Screen
    /** 用户可读的权限 / 故障排查指南。 */
    data object ShortcutGuide : Screen
    /**
     * As data classes, two Detail screens with the same eventId compare equal.
     */
    data class Detail(val eventId: String) : Screen
    /** 单条截屏的"日迹"详情页。 */
    data class Trace(val screenshotId: String) : Screen
    /** 单条声音备忘的详情页。 */
    data class VoiceDetail(val noteId: String) : Screen
    /** 单条日记的详情页。 */
    data class EntryDetail(val entryId: String) : Screen
    /** 链接：邀请。 */
    data object Invite : Screen
    /** 链接：发送邀请（名字 + 码）。 */
    data class InviteSend(val name: String, val code: String) : Screen
    data object Privacy : Screen
}
