/*
 * Holds the shared paper look of the UI: a theme wrapper that supplies three font families, a
 * dotted paper background, text and rule helpers, tap targets, a taped photo sticker, and input
 * modifiers. PaperTheme has to wrap any caller of Num, Hand or TitleText, because they read
 * LocalFaces and its default throws. The draw helpers loop over fixed dp steps and draw no state
 * of their own. The one stateful piece is onFocusLost, which keeps whether the element was
 * focused.
 */
package app.pelnotix.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit

import app.pelnotix.ui.res.Res
import app.pelnotix.ui.res.instrument_serif
import app.pelnotix.ui.res.long_cang
import app.pelnotix.ui.res.zcool_xiaowei

import org.jetbrains.compose.resources.Font

/** The current fonts, provided by [PaperTheme]. */
val LocalFaces = staticCompositionLocalOf<Faces> { error("no faces") }

/** Loads the faces and provides them to [content]. */
@Composable
fun PaperTheme(content: @Composable () -> Unit) {
    // The three families come from bundled font resources. Because LocalFaces is a static local,
    // giving it a new value recomposes the whole content tree rather than only its readers.
    val faces = Faces(
        num = FontFamily(Font(Res.font.instrument_serif)),
        hand = FontFamily(Font(Res.font.long_cang)),
        title = FontFamily(Font(Res.font.zcool_xiaowei)),
    )
    CompositionLocalProvider(LocalFaces provides faces) { content() }
}

/* ─────────── surfaces ─────────── */

fun Modifier.dotPaper(): Modifier = this.background(Ink.paper).drawBehind {
    // Dots sit on a square grid with an 18dp pitch, starting half a pitch in from each edge. At
    // density 1 and width 100px, x takes the values 9, 27, 45, 63, 81 and 99, which gives six
    // columns. The chain draws the paper colour first, then the dots, then the content.
    val gap = 18.dp.toPx()
    val r = 1.dp.toPx()
    var y = gap / 2
    while (y < size.height) {
        var x = gap / 2
        while (x < size.width) {
            drawCircle(Ink.dot, r, Offset(x, y))
            x += gap
        }
        y += gap
    }
}

/* ─────────── typography ─────────── */

/** Instrument Serif, for numbers. */
@Composable
fun Num(text: String, size: TextUnit, color: Color = Ink.ink, modifier: Modifier = Modifier) {
    // Line height equals font size, so number text gets no extra leading.
    val f = LocalFaces.current.num
    Text(text, modifier = modifier, color = color,
        style = TextStyle(fontSize = size, fontFamily = f, lineHeight = size))
}

/** Long Cang handwriting, optionally tilted. */
@Composable
fun Hand(
    text: String,
    size: TextUnit = 20.sp,
    color: Color = Ink.redPen,
    modifier: Modifier = Modifier,
    tilt: Float = 0f,
) {
    // The rotation is added after the caller's modifier. It turns only the drawing by tilt degrees
    // and leaves the layout slot unchanged. The line height is 1.35 times the size, so the default
    // 20sp gives 27sp.
    val f = LocalFaces.current.hand
    Text(text, modifier = modifier.rotate(tilt), color = color,
        style = TextStyle(fontSize = size, fontFamily = f, lineHeight = size * 1.35f))
}

/** ZCOOL XiaoWei title text. */
@Composable
fun TitleText(text: String, size: TextUnit, color: Color = Ink.ink, modifier: Modifier = Modifier) {
    val f = LocalFaces.current.title
    Text(text, modifier = modifier, color = color,
        style = TextStyle(fontSize = size, fontFamily = f, lineHeight = size * 1.3f))
}

/** Default body copy. */
@Composable
fun Body(
    text: String,
    size: TextUnit = 15.sp,
    color: Color = Ink.ink,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    struck: Boolean = false,
) {
    // The line height is 1.5 times the size, so the default 15sp gives 22.5sp. A null decoration
    // means the text is not struck through.
    Text(
        text, modifier = modifier, color = color,
        fontSize = size,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textDecoration = if (struck) TextDecoration.LineThrough else null,
        lineHeight = size * 1.5f,
    )
}

/* ─────────── rules ─────────── */

@Composable
fun Rule(thick: Boolean = true, modifier: Modifier = Modifier) {
    // A thick rule is a 2dp solid ink line. A thin rule is 1dp of ink at 22% alpha.
    Box(
        modifier
            .fillMaxWidth()
            .height(if (thick) 2.dp else 1.dp)
            .background(if (thick) Ink.ink else Ink.ink.copy(alpha = 0.22f)),
    )
}

@Composable
fun DottedRule(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).drawBehind {
        // Each dash is 2dp long and starts every 4dp, so dashes and gaps are equal. For a 10dp
        // width, dashes start at 0, 4 and 8dp.
        val dash = 2.dp.toPx()
        var x = 0f
        while (x < size.width) {
            drawLine(Ink.ink.copy(alpha = 0.4f), Offset(x, 0f), Offset(x + dash, 0f), strokeWidth = 1.dp.toPx())
            x += dash * 2
        }
    })
}

/* ─────────── buttons — all ≥44dp ─────────── */

/** Underlined text link. */
@Composable
fun TextLink(
    text: String,
    color: Color = Ink.ink,
    size: TextUnit = 14.sp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 44dp minimum height and the clickable come after the caller's modifier, so the whole box
    // is the tap target even for short text.
    Box(
        modifier
            .defaultMinSize(minHeight = 44.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(text, color = color, fontSize = size, textDecoration = TextDecoration.Underline)
    }
}

/** Primary solid button. */
@Composable
fun InkButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The button is full width with a fixed 52dp height. The background comes before the
    // clickable, so the whole rounded area responds to taps.
    Box(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(Ink.ink, RoundedCornerShape(3.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Ink.paper, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp)
    }
}

/* ─────────── misc paper devices ─────────── */

/**
 * A photo pasted on paper: white border, washi tape on the top edge, a slight
 * tilt. The washi tape color switches on [blueTape] for the second tape color.
 */
@Composable
fun Sticker(
    thumbnailPath: String?,
    width: Dp,
    height: Dp,
    tilt: Float,
    blueTape: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The bitmap is remembered per path, so it is loaded again only when thumbnailPath changes. A
    // null path gives a null bitmap and the placeholder.
    val bmp = remember(thumbnailPath) { thumbnailPath?.let { loadBitmap(it) } }
    // The outer box is 8dp taller than the photo because the photo is pushed down 6dp, which lets
    // the tape at the top overlap the photo's edge. The rotation is on the outer box, so the photo
    // and tape tilt together.
    Box(modifier.size(width, height + 8.dp).rotate(tilt), contentAlignment = Alignment.TopStart) {
        // The thumbnail, cropped to fill and aligned to the top. Falls back to
        // a ruled placeholder when there is no bitmap.
        Box(
            Modifier.offset(y = 6.dp)
                .size(width, height).shadow(2.dp).background(Color.White).padding(4.dp),
        ) {
            if (bmp != null) {
                // A null content description marks the image as decorative for accessibility.
                Image(bmp, null, Modifier.fillMaxSize(), alignment = Alignment.TopCenter, contentScale = ContentScale.Crop)
            } else {
                // Three bars of 70%, 55% and 80% width stand in for content. The middle bar is
                // aligned to the end, unlike the other two.
                Column(
                    Modifier.fillMaxSize().background(Color(0xFFEDEDED)).padding(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Box(Modifier.fillMaxWidth(0.7f).height(5.dp).background(Color.White))
                    Box(Modifier.fillMaxWidth(0.55f).height(5.dp).background(Color(0xFF95EC69)).align(Alignment.End))
                    Box(Modifier.fillMaxWidth(0.8f).height(5.dp).background(Color.White))
                }
            }
        }
        // The tape is last and drawn on top so the photo passes under it.
        Box(
            Modifier.align(Alignment.TopCenter)
                .size(34.dp, 13.dp)
                .rotate(if (blueTape) 4f else -5f)
                .background(if (blueTape) Ink.tapeBlue else Ink.tape),
        )
    }
}

/** Back navigation, 44dp target: ‹ parent place. */
@Composable
fun BackLink(label: String, onClick: () -> Unit) {
    // The whole row, chevron and label, is one tap target of at least 44dp height.
    Row(
        Modifier.defaultMinSize(minHeight = 44.dp)
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹ ", color = Ink.ink, fontSize = 22.sp)
        Text(label, color = Ink.ink, fontSize = 15.sp)
    }
}

/** A thin rounded pencil border. For inputs. */
fun Modifier.pencilBox() = this.border(1.dp, Ink.pencil.copy(alpha = 0.6f), RoundedCornerShape(2.dp))

/**
 * Runs [block] once when the field loses focus after having had it.
 */
fun Modifier.onFocusLost(block: () -> Unit) = composed {
    // Inside composed, each element that uses the modifier keeps its own wasFocused state across
    // recompositions.
    var wasFocused by remember { mutableStateOf(false) }
    // The check runs before wasFocused is updated. Updating first would hide the
    // focused-to-unfocused transition. Going from focused to unfocused runs block once and then
    // sets wasFocused to false. The first unfocused callback does nothing because wasFocused
    // starts false. The handler is rebuilt only when block changes.
    val handler = remember(block) {
        { f: FocusState ->
            if (wasFocused && !f.isFocused) block()
            wasFocused = f.isFocused
            Unit
        }
    }
    onFocusChanged(handler)
}

/** Bottom dashed rule, pencil-ish. For underlined inputs. */
fun Modifier.pencilUnderline(): Modifier = this.drawBehind {
    // drawBehind does not clip, so the dashes draw 2dp below the element's bounds.
    val y = size.height + 2.dp.toPx()   // just below the bottom edge
    val dash = 3.dp.toPx()
    var x = 0f
    while (x < size.width) {
        // minOf keeps the last dash inside the width. For a 20dp width with 3dp dashes every 6dp,
        // the dashes run 0–3, 6–9, 12–15 and 18–20.
        drawLine(
            Ink.pencil.copy(alpha = 0.7f), Offset(x, y), Offset(minOf(x + dash, size.width), y),
            strokeWidth = 1.dp.toPx(),
        )
        x += dash * 2
    }
}
