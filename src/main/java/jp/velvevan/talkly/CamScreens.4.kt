package jp.velvevan.talkly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ─── 房间 ─── */

// Shows the loudest active (unmuted, speaking) speaker, plus a count of the others talking.
@Composable
private fun SpeakerLine(speakers: List<Speaker>) {
  // Muted speakers are dropped even if flagged speaking, and the list is sorted loudest first, so
  // the head is the top speaker; ties keep input order.
  val talking = speakers.filter { it.speaking && !it.muted }.sortedByDescending { it.level }
  val top = talking.firstOrNull()
  // Panel fill and border switch to the live colour only while someone is talking; otherwise the
  // card keeps neutral colours.
  val rowMod = Modifier.fillMaxWidth().heightIn(min = 48.dp).panel(
    if (top != null) CamTheme.live.copy(alpha = 0.10f) else CamTheme.card,
    if (top != null) CamTheme.live else CamTheme.border,
    12.dp,
  ).padding(horizontal = 12.dp, vertical = 10.dp)
  Row(
    modifier = rowMod,
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    if (top == null) {
      Text(
        if (speakers.isEmpty()) "等待导播加入" else "无人发声",
        color = CamTheme.mutedForeground,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.weight(1f),
      )
    } else {
      Text(
        roleLabel(top.role),
        modifier = Modifier.background(CamTheme.live, RoundedCornerShape(4.dp))
          .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.Black,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
      )
      Text(
        top.name,
        color = CamTheme.foreground,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      LevelBars(top.level, 12, 22.dp, Modifier.width(110.dp))
      // The badge counts only other active talkers, e.g. three talking shows "+2"; muted or silent
      // entries never add to it.
      if (talking.size > 1) {
        Text(
          "+${talking.size - 1}",
          modifier = Modifier.background(CamTheme.live.copy(alpha = 0.25f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
          color = CamTheme.live,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}

/**
 * Unknown roles fall through and show the raw role string unchanged.
 */
private fun roleLabel(role: String): String = when (role) {
  "host" -> "主持"
  "camera" -> "机位"
  "director" -> "导播"
  "commentator" -> "解说"
  else -> role
}
