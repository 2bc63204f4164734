package app.pelnotix.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * App root — shell or login. When the UI is built with an account and that account is not logged in,
 * [LoginScreen] is shown *instead of* the shell. With no account the login gate is skipped entirely.
 */
@Composable
fun App(ui: TinyUi, nav: Navigator) {
    // Read from the host once and kept for the life of this composition, so later changes to the
    // stored flag are not seen here. Finishing onboarding has to set this state for the gate to
    // open.
    val onboarded = remember { mutableStateOf(ui.host.flag(FLAG_ONBOARDED)) }
    // Collect the account's state so the login gate follows connect/disconnect.
    val accountState = ui.accountState.collectAsState()
    // With no account this is always false, so a null account never shows LoginScreen, whatever
    // the account state says.
    val gated = ui.account != null && !accountState.value.loggedIn
    // Back dispatcher shared by system Back and the edge swipe.
    val backDispatcher = remember { BackDispatcher() }
    // Provide the dispatcher to all descendants via LocalBack.
    CompositionLocalProvider(LocalBack provides backDispatcher) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Root-level Back: pops the stack only past the login/onboarding gates and below the root screen.
        OnBack(enabled = !gated && onboarded.value && nav.stack.size > 1) { nav.pop() }
        // Screens comes first in the Box, so the Back hookups added after it are drawn above the
        // screens.
        Screens(ui, nav, gated, onboarded.value) { onboarded.value = true }
        // System-back hookup for the shared dispatcher.
        SystemBack(backDispatcher)
        // Edge swipe back, outside Android only.
        if (!isAndroid) EdgeSwipeBack(backDispatcher)
    }
    }
}

@Composable
private fun Screens(ui: TinyUi, nav: Navigator, gated: Boolean, onboarded: Boolean, finishOnboarding: () -> Unit) {
    PaperTheme {
        // Gate order: sign-in first, then onboarding, then the shell.
        when {
            // Checked before onboarding, so a logged-out user sees LoginScreen even if onboarding
            // is not done.
            gated -> LoginScreen(ui)
            !onboarded -> OnboardingScreen(ui, finishOnboarding)
            else -> when (val s = nav.current) {
                Screen.Home -> Shell(
                    ui,
                    onOpenDetail = { id -> nav.push(Screen.Detail(id)) },
                    onOpenInbox = { nav.push(Screen.Inbox) },
                    onOpenSettings = { nav.push(Screen.Settings) },
                    onOpenHowTo = { nav.push(Screen.HowTo) },
                    onOpenLog = { nav.push(Screen.Log) },
                    onOpenVoice = { nav.push(Screen.Voice) },
                    onOpenEntry = { id -> nav.push(Screen.EntryDetail(id)) },
                    onOpenJournal = { nav.push(Screen.JournalList) },
                )
                Screen.JournalList -> JournalListScreen(ui, back = nav::pop, openDay = { d -> nav.push(Screen.JournalDay(d)) })
                is Screen.JournalDay -> JournalDayScreen(ui, s.day, back = nav::pop, openEntry = { id -> nav.push(Screen.EntryDetail(id)) })
                // In this routing, Profile is reached only from Settings, and Phrase and Invite
                // only from Profile.
                Screen.Profile -> ProfileScreen(ui, onBack = nav::pop, onPhrase = { nav.push(Screen.Phrase) }, onInvite = { nav.push(Screen.Invite) })
                Screen.Phrase -> PhraseScreen(ui, onBack = nav::pop)
                Screen.Invite -> InviteScreen(ui, onBack = nav::pop, onSend = { name, code -> nav.push(Screen.InviteSend(name, code)) })
                is Screen.InviteSend -> InviteSendScreen(ui, s.name, s.code, onBack = nav::pop)
                is Screen.EntryDetail -> EntryScreen(ui, s.entryId, onBack = nav::pop, onOpenDetail = { id -> nav.push(Screen.Detail(id)) })
                // Pushed from both Home and Settings, so each entry point adds its own copy to the
                // stack.
                Screen.Voice -> VoiceScreen(ui, back = nav::pop, openNote = { id -> nav.push(Screen.VoiceDetail(id)) })
                is Screen.VoiceDetail -> VoiceDetailScreen(ui, s.noteId, back = nav::pop)
                Screen.Inbox -> InboxScreen(ui, back = nav::pop)
                Screen.Settings -> SettingsScreen(
                    ui, back = nav::pop, openPrivacy = { nav.push(Screen.Privacy) },
                    openLog = { nav.push(Screen.Log) }, openShortcutGuide = { nav.push(Screen.ShortcutGuide) },
                    openHowTo = { nav.push(Screen.HowTo) }, openVoice = { nav.push(Screen.Voice) },
                    openProfile = { nav.push(Screen.Profile) },
                )
                Screen.HowTo -> HowToScreen(back = nav::pop, openShortcutGuide = { nav.push(Screen.ShortcutGuide) })
                Screen.ShortcutGuide -> ShortcutGuideScreen(ui, back = nav::pop)
                Screen.Log -> LogScreen(
                    ui, back = nav::pop, openEvent = { id -> nav.push(Screen.Detail(id)) },
                    openTrace = { id -> nav.push(Screen.Trace(id)) },
                )
                is Screen.Trace -> TraceScreen(ui, s.screenshotId, back = nav::pop)
                Screen.Privacy -> PrivacyScreen(back = nav::pop)
                is Screen.Detail -> DetailScreen(ui, s.eventId, back = nav::pop)
            }
        }
    }
}
