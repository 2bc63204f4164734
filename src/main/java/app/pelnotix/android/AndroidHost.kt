/*
 * Serves the UI's PlatformHost calls on Android. Switches live in the private SharedPreferences
 * file, scan calls go straight to ScreenshotScanner, and the clipboard, sharing and settings calls
 * go through the Context. Permission prompts and the image picker need the Activity stored in
 * requester. Every permission request passes through ask, and every callback checks the grant
 * state again instead of reading the dialog's answer. A WavRecorder is held in recorder only
 * between a successful startRecording and the next stop or cancel.
 */
package app.pelnotix.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.pelnotix.ui.PlatformHost
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 界面要的平台能力（安卓）：开关存在 "pelnotix" 里，权限和选图交给前台的 MainActivity。
 */
class AndroidHost(private val context: Context, private val scanner: ScreenshotScanner) : PlatformHost {

    /** 前台 Activity 登记进来，替我们弹权限框和选图器。 */
    interface PermissionRequester {
        fun request(permissions: Array<String>, done: (Map<String, Boolean>) -> Unit)
        fun pickImage(done: (Uri?) -> Unit)
    }

    /**
     * While this is null, ask answers straight away with no dialog, and pickScreenshot does
     * nothing.
     */
    var requester: PermissionRequester? = null

    private val prefs = context.getSharedPreferences("pelnotix", Context.MODE_PRIVATE)
    /**
     * The ingest coroutines run on the main dispatcher, so pickScreenshot's done callback also
     * runs there.
     */
    private val scope = MainScope()
    private var recorder: WavRecorder? = null

    // "notify_added" defaults to on, as AndroidNotifier reads it.
    override fun flag(name: String): Boolean = prefs.getBoolean(name, name == "notify_added")

    /**
     * apply writes to disk in the background, but flag sees the new value at once.
     */
    override fun setFlag(name: String, value: Boolean) {
        prefs.edit().putBoolean(name, value).apply()
    }

    override fun openSystemSettings() {
        // NEW_TASK is needed because the Context may not be an Activity.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun scanNow() { scanner.scanAsync() }

    override fun reprocess(assetId: String) { scanner.reprocessAsync(assetId) }

    override fun backfill(days: Int) { scanner.scanAsync(sinceDays = days) }

    override fun copyText(text: String) {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("PelnoTix", text))
    }

    /**
     * Returns "" when the clipboard service or clip is missing or the clip is empty. coerceToText
     * also turns URI or intent items into text.
     */
    override fun clipboardText(): String =
        context.getSystemService(ClipboardManager::class.java)?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""

    override fun shareText(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // The back-tap guide shows only off Android.
    override fun openBackTapGuide() {}

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks for what is missing through the requester; [done] runs once the answer is in. */
    private fun ask(permissions: Array<String>, done: () -> Unit) {
        val r = requester
        // The answer map is ignored, so each caller reads the grant state again inside done.
        if (r == null || permissions.all { granted(it) }) done() else r.request(permissions) { done() }
    }

    /**
     * Full access is checked first, so it wins when both checks hold.
     */
    override fun photoAccess(): String = when {
        scanner.hasFullAccess() -> "full"
        scanner.hasPartialAccess() -> "limited"
        else -> "none"
    }

    override fun requestPhotoAccess(done: (String) -> Unit) {
        // On SDK 34 and later, the user-selected permission is also requested so that the user can
        // grant a partial selection, which photoAccess then reports as "limited".
        val perms = if (Build.VERSION.SDK_INT >= 34)
            arrayOf(scanner.mediaPermission(), "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        else arrayOf(scanner.mediaPermission())
        ask(perms) { done(photoAccess()) }
    }

    /**
     * Both permissions are needed; holding only one gives false.
     */
    override fun calendarAccess(): Boolean =
        granted(Manifest.permission.READ_CALENDAR) && granted(Manifest.permission.WRITE_CALENDAR)

    override fun requestCalendarAccess(done: (Boolean) -> Unit) {
        ask(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) { done(calendarAccess()) }
    }

    override fun requestNotifications(done: (Boolean) -> Unit) {
        val perm = "android.permission.POST_NOTIFICATIONS"
        ask(arrayOf(perm)) { done(granted(perm)) }
    }

    override fun startRecording(started: (Boolean) -> Unit) {
        ask(arrayOf(Manifest.permission.RECORD_AUDIO)) {
            val rec = WavRecorder(context.tiny.core.voiceDir)
            // The permission is checked again because ask runs this block even after a denial. If
            // start fails, recorder stays null and started gets false.
            val ok = granted(Manifest.permission.RECORD_AUDIO) && rec.start()
            recorder = if (ok) rec else null
            started(ok)
        }
    }

    /**
     * If no recording is active, done gets a null path and 0.
     */
    override fun stopRecording(done: (audioPath: String?, durationMs: Long) -> Unit) {
        val result = recorder?.stop()
        recorder = null
        done(result?.path, result?.durationMs ?: 0L)
    }

    override fun cancelRecording() {
        recorder?.cancel()
        recorder = null
    }

    override fun pickScreenshot(picked: () -> Unit, done: (headline: String?, detail: String, added: Boolean) -> Unit) {
        // With no requester, neither callback runs. picked fires as soon as an image is chosen,
        // and done fires only after ingestImage returns.
        requester?.pickImage { uri ->
            // Backing out of the picker leaves no note.
            if (uri == null) return@pickImage
            picked()
            scope.launch {
                val result = context.ingestImage(uri)
                done(result.headline, result.detail, result.added)
            }
        }
    }
}
