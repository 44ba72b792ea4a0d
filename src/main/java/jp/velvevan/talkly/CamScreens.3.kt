package jp.velvevan.talkly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-width 46dp button in the camera accent colour; when disabled it switches to the muted
 * container and foreground so the inactive state reads clearly.
 */
@Composable
private fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The label stays a single Text, so the caller's enabled flag alone decides both colour and
    // click handling.
    Button(
        onClick = onClick, enabled = enabled, shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth().height(46.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CamTheme.Camera, contentColor = Color.Black,
            disabledContainerColor = CamTheme.Muted, disabledContentColor = CamTheme.MutedForeground,
        ),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

// Text input with a placeholder; multi-line fields grow up to three lines.
@Composable
private fun Field(value: String, placeholder: String, onChange: (String) -> Unit, monospace: Boolean = false, singleLine: Boolean = true) {
    // maxLines is tied to singleLine: a single-line field is capped at one line and a multi-line
    // field scrolls past three instead of growing further.
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = singleLine,
        maxLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        textStyle = LocalTextStyle.current.copy(
            fontSize = if (monospace) 14.sp else 15.sp,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
        ),
        placeholder = { Text(placeholder, color = CamTheme.MutedForeground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CamTheme.Foreground, unfocusedTextColor = CamTheme.Foreground,
            focusedContainerColor = CamTheme.Card, unfocusedContainerColor = CamTheme.Card,
            focusedBorderColor = CamTheme.Camera, unfocusedBorderColor = CamTheme.Border,
            cursorColor = CamTheme.Camera,
        ),
    )
}
