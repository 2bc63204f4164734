package app.pelnotix.ui

import android.content.Context
import android.widget.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 24 小时制时间选择器：包装 Android 的 [TimePicker]，通过
 * OnTimeChangedListener 把时、分回传给调用方。
 */
@Composable
fun TimeWheel(
    hour: Int,
    minute: Int,
    onChange: (h: Int, m: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // factory runs once, so hour and minute only seed the picker; the listener calls the latest onChange.
    val change by rememberUpdatedState(onChange)
    AndroidView(
        factory = { ctx: Context ->
            TimePicker(ctx, null, android.R.attr.timePickerStyle, android.R.style.Widget_Material_TimePicker).apply {
                setIs24HourView(true)
                setHour(hour)
                setMinute(minute)
                // Registered last, so seeding hour and minute above never calls onChange.
                setOnTimeChangedListener { _, h, m -> change(h, m) }
            }
        },
        modifier = modifier,
    )
}
