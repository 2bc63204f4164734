package app.pelnotix.ui

/**
 * Platform services the shared Compose UI calls into; each platform supplies its own implementation.
 */
interface PlatformHost {
    // ── settings & flags ──
    fun flag(name: String): Boolean
    /**
     * Flags are read and written by name, so flag and setFlag must use the same key.
     */
    fun setFlag(name: String, value: Boolean)
    fun openSystemSettings()

    // ── Settings actions ──
    /** Run a scan now. */
    fun scanNow()

    /** Re-run processing for [assetId]. */
    fun reprocess(assetId: String)

    /** Backfill over the last [days] days. */
    fun backfill(days: Int)

    // ── Clipboard and sharing ──
    /** Copy [text] to the OS clipboard. */
    fun copyText(text: String)

    /** The current OS clipboard as text. */
    fun clipboardText(): String

    /** Open the native share sheet pre-filled with [text]. */
    fun shareText(text: String)

    // ── Guides ──
    /** Open the guide for setting up back tap. */
    fun openBackTapGuide()

    // ── Permissions / on-demand capture ──
    fun photoAccess(): String
    fun requestPhotoAccess(done: (String) -> Unit)
    fun calendarAccess(): Boolean
    fun requestCalendarAccess(done: (Boolean) -> Unit)
    fun requestNotifications(done: (Boolean) -> Unit)
    /**
     * The result comes only through [started], which reports whether recording actually began.
     */
    fun startRecording(started: (Boolean) -> Unit)
    /**
     * [done] receives the saved audio path (null when nothing was recorded) and its duration in
     * milliseconds.
     */
    fun stopRecording(done: (audioPath: String?, durationMs: Long) -> Unit)
    fun cancelRecording()

    /**
     * One-shot screenshot pick. [picked] fires once an image is chosen; [done] receives the read
     * headline + detail + whether it was added.
     */
    fun pickScreenshot(picked: () -> Unit, done: (headline: String?, detail: String, added: Boolean) -> Unit)
}
