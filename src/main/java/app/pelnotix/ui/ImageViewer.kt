/*
 * Shows a full-screen, dimmed viewer for one screenshot, with a caption and quotes below it. It
 * loads the "_full" variant of the thumbnail path first and falls back to the thumbnail itself.
 * Pinch zoom and pan are held in two remembered state values that a graphics layer applies to the
 * image, and a double-tap resets both. Taps on the backdrop, the close label or the image call
 * onClose, while the caption card swallows its own taps. Page scrolling is turned off while zoomed
 * so that drags pan the image instead.
 */
package app.pelnotix.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The full-resolution image sits next to the thumbnail with a "_full" suffix.
fun fullImagePath(thumbnailPath: String?): String? = thumbnailPath?.removeSuffix(".jpg")?.plus("_full.jpg")

@Composable
fun ImageViewer(
    thumbnailPath: String?,
    caption: String?,
    quotes: List<String>,
    onClose: () -> Unit,
) {
    // Keyed on thumbnailPath, so a new path reloads. For example, "shots/12.jpg" first tries
    // "shots/12_full.jpg" and uses "shots/12.jpg" only if that load gives null. A null path leaves
    // bitmap null.
    val bitmap = remember(thumbnailPath) { fullImagePath(thumbnailPath)?.let(::loadBitmap) ?: thumbnailPath?.let(::loadBitmap) }

    // Zoom factor, where 1 means unzoomed; the transform callback keeps it within 1 to 4.
    val scale = remember { mutableFloatStateOf(1f) }
    // Translation in pixels added to the image layer; it stays zero unless zoomed.
    val offset = remember { mutableStateOf(Offset.Zero) }
    val transformState =
        rememberTransformableState { zoomChange, panChange, _ ->
            scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
            // Resetting the offset whenever the scale clamps to 1 re-centres a zoomed-out image.
            // For example, 1.5 × 0.5 = 0.75 clamps to 1, so any earlier pan is dropped. The pan is
            // added as given, without dividing by the scale.
            offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + panChange
        }

    // Any click on the backdrop closes the viewer; indication is null, so no ripple is drawn.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xF2141311))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
    ) {
        // Scrolling is enabled only at scale 1, so on a zoomed image vertical drags pan it instead
        // of scrolling the column. The insets padding keeps the content clear of system bars and
        // cutouts.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .verticalScroll(rememberScrollState(), enabled = scale.floatValue == 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Close label given the Button role so accessibility services announce it as a
                // button.
                Text(
                    "关闭",
                    modifier = Modifier.clickable(role = Role.Button, onClick = onClose).padding(12.dp),
                    color = Color.White,
                    fontSize = 15.sp,
                )
            }
            // Null when no path was given or neither load returned a bitmap.
            if (bitmap == null) {
                Body(
                    "这张截图没有保存清晰版",
                    color = Color.White,
                    modifier = Modifier.padding(40.dp),
                    size = 14.sp,
                )
            } else {
                // FillWidth sizes the image to the column width. graphicsLayer then scales and
                // translates only the drawing, around its centre, without changing layout size.
                Image(
                    bitmap = bitmap,
                    contentDescription = "截图大图",
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .graphicsLayer(
                                scaleX = scale.floatValue,
                                scaleY = scale.floatValue,
                                translationX = offset.value.x,
                                translationY = offset.value.y,
                            ).transformable(
                                state = transformState,
                                canPan = { scale.floatValue > 1f },
                            ).pointerInput(Unit) {
                                // pointerInput is keyed on Unit, but the lambdas read the state
                                // objects, so they stay current. Because onDoubleTap is set, onTap
                                // fires only after the double-tap timeout has passed.
                                detectTapGestures(
                                    onDoubleTap = {
                                        scale.floatValue = 1f
                                        offset.value = Offset.Zero
                                    },
                                    onTap = { onClose() },
                                )
                            }.semantics {
                                // Replaces the Image's own description with one that also
                                // describes the tap, pinch and double-tap gestures.
                                contentDescription = "截图大图，点一下关闭，双指放大，双击还原"
                            },
                    contentScale = ContentScale.FillWidth,
                )
            }
            // The card appears only when there is a caption or at least one quote.
            if (caption != null || quotes.isNotEmpty()) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .background(Ink.paper, RoundedCornerShape(12.dp))
                            .padding(16.dp)
                            // Swallows taps so they don't reach the closing background.
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { },
                            ),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The caption is drawn first, then each quote in list order on a highlighted
                    // background.
                    caption?.let { Hand(it, size = 20.sp) }
                    for (quote in quotes) {
                        Text(quote, color = Ink.ink, modifier = Modifier.background(Ink.highlight).padding(horizontal = 3.dp), fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
