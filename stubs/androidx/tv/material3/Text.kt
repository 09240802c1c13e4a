// Stand-in for androidx.tv.material3.Text (tv-material is not served here): only the parameters
// the app passes, drawn with foundation's BasicText.
package androidx.tv.material3

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = TextStyle.Default,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Falls back to white, not the library's LocalContentColor.
    val textColor = color.takeOrElse { style.color.takeOrElse { Color.White } }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = textColor),
        maxLines = maxLines,
        overflow = overflow,
    )
}
