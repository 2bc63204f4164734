package app.pelnotix.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One-line input in a pencil box; [hint] shows while it is empty, [onDone] runs on the IME action. */
@Composable
internal fun LineField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    Box(modifier.pencilBox().padding(horizontal = 10.dp, vertical = 10.dp)) {
        if (value.isEmpty()) Body(hint, 15.sp, Ink.pencil)
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Ink.ink, fontSize = 15.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = if (onDone != null) ImeAction.Send else ImeAction.Done),
            keyboardActions = KeyboardActions(onSend = { onDone?.invoke() }),
        )
    }
}
