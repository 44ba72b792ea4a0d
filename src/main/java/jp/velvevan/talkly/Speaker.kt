package jp.velvevan.talkly

/** A participant shown in the speaker roster. */
data class Speaker(
    val id: String,
    val name: String,
    val role: String,
    val speaking: Boolean,
    val level: Float,
    val muted: Boolean,
    val mode: String?,
)
