/*
 * Takes content shared from other apps and reports the outcome on a bottom card. ingestImage reads
 * the shared image on the IO dispatcher and names it by a hash of its bytes. It writes the bytes
 * to a file the core provides and passes the id and path to the core; each failing step becomes a
 * not-added ShareResult. ShareActivity sends text-only shares straight to the assistant and closes
 * after 1.8 s. Otherwise it runs ingestImage in lifecycleScope, shows the result and closes after
 * 2.5 s only when something was added. The four state fields drive the Compose card, and show sets
 * them together.
 */
package app.pelnotix.android

import android.content.Context
import android.net.Uri
import app.pelnotix.core.android.ShareResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import app.pelnotix.core.model.EntrySource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 处理分享进来的图片：存档后交给内核识别，返回一句回执。
 */
suspend fun Context.ingestImage(uri: Uri?): ShareResult = withContext(Dispatchers.IO) {
    // A share with no stream extra ends here without touching storage.
    uri ?: return@withContext ShareResult("没收到图片", "请分享一张截图", false)

    // An exception from openInputStream and a null stream both fold into the same not-added
    // result; the whole image is read into memory.
    val bytes = runCatching {
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return@withContext ShareResult("没收到图片", "请分享一张截图", false)

    // 用内容指纹作 id，同一张图得到同一个 id
    val fp = MessageDigest.getInstance("SHA-256").digest(bytes)
        .take(12).joinToString("") { "%02x".format(it) }
    val id = "share:$fp"

    val dest = tiny.core.sharedFile(id)
    // writeBytes overwrites, so sharing the same image again rewrites the same file.
    dest.writeBytes(bytes)

    // Any exception from ingestShared is turned into a generic failure; that return comes before
    // the delete below, so the written file stays.
    val result = runCatching { tiny.core.ingestShared(id, dest.path) }.getOrNull()
    if (result == null) {
        return@withContext ShareResult("没看成", "出了点问题，可以在 App 里再试", false)
    }

    // 还在等待处理的保留原图，其余的删掉
    if (!result.pending) dest.delete()
    result
}

/**
 * 从其他 App 分享截图进来。设计成一个透明的底部卡片：
 * 不像"进了另一个 App"，而是转一下，给个结果，自动退回。
 */
class ShareActivity : ComponentActivity() {

    /**
     * Compose state: a write from show recomposes Card.
     */
    private var headline by mutableStateOf("正在看…")
    private var detail by mutableStateOf("在找截图里的时间和地点")
    private var done by mutableStateOf(false)
    private var added by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Card() }

        // The typed getParcelableExtra exists from API 33; older versions fall back to the untyped
        // call.
        val imageUri: Uri? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

        // 只分享文字（没有图片）：存进时间线就完事
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Text counts only when no image came with it; if both are present the image path is taken
        // and the text is not used.
        if (imageUri == null && !text.isNullOrBlank()) {
            tiny.core.assistant.captureOnly(text, EntrySource.SHARE)
            show("收下了", "已经放进时间线，打开 PelnoTix 时秘书会整理", true)
            // The delay runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch {
                delay(1800)
                finish()
            }
            return
        }

        lifecycleScope.launch {
            // ingestImage switches to IO itself, so run resumes on the main thread and can update
            // state directly.
            run(imageUri)
        }
    }

    private suspend fun run(uri: Uri?) {
        val result = ingestImage(uri)
        show(result.headline, result.detail, result.added)
        // Failures do not close on their own; the user dismisses with the button or by tapping the
        // backdrop once done is set.
        if (result.added) {
            delay(2500)
            finish()
        }
    }

    private fun show(h: String, d: String, success: Boolean) {
        headline = h
        detail = d
        added = success
        // Setting done hides the spinner and enables dismissal from both the backdrop and the
        // button.
        done = true
    }

    @Composable
    private fun Card() {
        val card = Color(0xFFF7F3EA)
        val ink = Color(0xFF22201C)
        val accent = Color(0xFFB8352A)

        // The dimmed full-screen backdrop has no ripple, and taps on it do nothing until a result
        // is shown.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.25f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    if (done) finish()
                },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The 16 dp padding before the background leaves a margin outside the card; the 22 dp
            // padding after it is inner spacing.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp)
                    .background(card, RoundedCornerShape(14.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 顶部一行：左边 App 名，右边完成后的"好"按钮
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("PelnoTix", color = ink.copy(alpha = 0.6f), fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    if (done) {
                        Text(
                            "好",
                            color = ink,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .clickable { finish() }
                                .padding(12.dp),
                        )
                    }
                }
                Text(
                    headline,
                    color = if (added) accent else ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(detail, color = ink, fontSize = 16.sp)
                if (!done) {
                    CircularProgressIndicator(color = ink)
                }
            }
        }
    }
}
