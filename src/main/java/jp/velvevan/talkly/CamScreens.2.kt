package jp.velvevan.talkly

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays the slots out four per row.
@Composable
private fun SlotGrid(slots: List<Slot>, content: @Composable (Slot, Modifier) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // chunked(4) yields full rows of four and one shorter last row; 10 slots give rows of 4, 4
        // and 2, and an empty list draws no rows.
        slots.chunked(4).forEach { rowSlots ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each tile gets weight 1 in the row, so tiles share the row width equally.
                rowSlots.forEach { slot -> content(slot, Modifier.weight(1f)) }
                // Keep the weights stable for short final rows.
                repeat(4 - rowSlots.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Slot tile: upper-case label plus an optional one-line subtitle. Tiles that are neither
// enabled nor selected are dimmed; taps are only accepted while enabled.
@Composable
internal fun SlotButton(slot: Slot, selected: Boolean, subtitle: String?, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Alpha is applied before clickable, so a dimmed tile keeps its full tap area; a selected but
    // disabled tile stays at full opacity yet ignores taps.
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .alpha(if (enabled || selected) 1f else 0.35f)
            .panel(
                background = if (selected) CamTheme.camera.copy(alpha = 0.14f) else CamTheme.muted,
                border = if (selected) CamTheme.camera else CamTheme.border,
                radius = 8.dp,
            ).clickable(enabled = enabled, onClick = onClick).padding(4.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // maxLines = 1 without an ellipsis clips a long label at the tile edge.
        Text(
            slot.label.uppercase(), color = CamTheme.foreground, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, letterSpacing = 1.sp, maxLines = 1,
        )
        // A null subtitle leaves the label alone and vertically centred; an empty string still
        // adds a blank line.
        if (subtitle != null) Text(
            subtitle, color = if (selected) CamTheme.camera else CamTheme.mutedForeground,
            fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}
