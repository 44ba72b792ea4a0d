package jp.velvevan.talkly

import androidx.compose.ui.graphics.Color

/** The dark palette of the screens: ON AIR red, PREVIEW green, light text on dark cards. */
object CamTheme {
    val camera = Color(0xFFF59E0B)
    val live = Color(0xFF38BDF8)
    val onAir = Color(0xFFDC2626)
    val pvw = Color(0xFF22C55E)
    val destructive = Color(0xFFF87171)
    val foreground = Color(0xFFF3F4F6)
    val mutedForeground = Color(0xFF9CA3AF)
    val muted = Color(0xFF262A31)
    val card = Color(0xFF16191E)
    val border = Color(0xFF343A44)
    val vuGreen = Color(0xFF4ADE80)
    val vuYellow = Color(0xFFFACC15)
}
