/*
 * Maps the room state to one of three tally looks, each with a label and text, fill and stroke
 * colours. of reads the slot number after a "cam-" prefix. A disconnected state or an identity
 * that does not parse gives STANDBY, and program outranks preview, so "cam-3" with pgmSlot 3 and
 * pvw 3 gives ON_AIR.
 */
package jp.velvevan.talkly

import androidx.compose.ui.graphics.Color

/** Tally (ON AIR / PREVIEW / STANDBY) derived purely from the room state. */
enum class Tally(val label: String, val text: Color, val fill: Color, val stroke: Color) {
    ON_AIR("ON AIR", Color.White, CamTheme.onAir, CamTheme.onAir),
    PREVIEW("PREVIEW", CamTheme.pvw, CamTheme.pvw.copy(alpha = 0.14f), CamTheme.pvw),
    STANDBY("STBY", CamTheme.mutedForeground, CamTheme.card, CamTheme.border);

    companion object {
        fun of(state: CamState): Tally {
            val me = state.identity.removePrefix("cam-").toIntOrNull()
            return when {
                !state.connected || me == null -> STANDBY
                state.pgmSlot == me -> ON_AIR
                state.pvw == me -> PREVIEW
                else -> STANDBY
            }
        }
    }
}
