package jp.velvevan.talkly

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ceil

// --- Common chrome -----------------------------------------------------------------------

private fun Modifier.panel(fill: Color, stroke: Color, radius: Dp, width: Dp = 2.dp): Modifier {
    val s = RoundedCornerShape(radius)
    // Clipping before background and border keeps both, and any later content, inside the same
    // rounded shape.
    return clip(s).background(fill, s).border(width, stroke, s)
}

@Composable
private fun SectionLabel(text: String) = Text(
    text,
    color = CamTheme.mutedForeground,
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium,
)

@Composable
private fun Banner(text: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .panel(CamTheme.destructive.copy(alpha = 0.1f), CamTheme.destructive, 8.dp, width = 1.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = CamTheme.destructive,
        fontSize = 12.sp,
    )
}

@Composable
private fun LevelBars(level: Float, bars: Int, height: Dp, modifier: Modifier = Modifier) {
    // Number of lit bars rounds up, so any level above zero lights at least one bar. Example:
    // level 0.3 with 10 bars gives ceil(3.0) = 3, and level 0.01 gives 1. Levels outside 0..1 are
    // clamped first.
    val active = ceil(level.coerceIn(0f, 1f) * bars).toInt()
    Canvas(modifier.height(height)) {
        val gap = 2.dp.toPx()
        // Bar width is what remains after the 2dp gaps are shared equally, so the bars fill the
        // full width.
        val barW = (size.width - gap * (bars - 1)) / bars
        for (i in 0 until bars) {
            // Bars get shorter towards both edges, centred vertically.
            val frac = 1f - 0.55f * (abs(i - (bars - 1) / 2f) / (bars / 2f))
            val h = size.height * frac
            val color = when {
                i >= active -> CamTheme.muted
                // Lit bars in the first three quarters are green and the rest yellow. Integer
                // division sets the split, so 10 bars give 7 green and 3 yellow.
                i < bars * 3 / 4 -> CamTheme.vuGreen
                else -> CamTheme.vuYellow
            }
            drawRoundRect(
                color = color,
                topLeft = Offset(i * (barW + gap), (size.height - h) / 2),
                size = Size(barW, h),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
}
