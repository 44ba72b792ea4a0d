package jp.velvevan.talkly

/**
 * Per-slot microphone state, with its wire value.
 *
 * - [PTT] — push-to-talk.
 * - [ON]  — mic is open.
 * - [OFF] — mic is closed.
 */
enum class MicState(val wire: String) {
    /**
     * Parse compares wire values exactly, so a differently cased value such as "ON" yields null.
     */
    PTT("ptt"),
    ON("on"),
    OFF("off");

    companion object {
        // Returns null for an unknown or missing wire value.
        fun parse(value: String?): MicState? = entries.firstOrNull { it.wire == value }
    }
}
