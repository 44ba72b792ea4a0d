/*
 * Pure helpers that decide how the client treats participant metadata, which remote audio and
 * video tracks to accept, which incoming message types to trust from a given sender, and how to
 * react to disconnects. They keep no state, so callers can invoke them in any order.
 */
package jp.velvevan.talkly

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Protocol {
    /**
     * Yields null for null input, bad JSON, a non-object, or a missing or blank role or
     * displayName; runCatching turns parse errors into null.
     */
    fun meta(raw: String?): Meta? = runCatching {
        if (raw == null) return null
        val value = wireJson.parseToJsonElement(raw).jsonObject
        val role = value["role"]?.jsonPrimitive?.contentOrNull ?: return null
        val name = value["displayName"]?.jsonPrimitive?.contentOrNull ?: return null
        if (role.isBlank() || name.isBlank()) null else Meta(role, name)
    }.getOrNull()

    fun audio(meta: Meta?, permissions: Map<String, List<String>>): Boolean {
        if (meta == null) return false
        // Without a "camera" entry, only the director role passes.
        return (permissions["camera"] ?: listOf("director")).contains(meta.role)
    }

    fun directTo(name: String, recipient: String, meta: Meta?): Boolean =
        recipient.isNotEmpty() && meta?.role == "director" && name == "direct-to:$recipient"

    /**
     * A "direct-to:" name never falls back to the permission check.
     */
    fun audioTrack(name: String, recipient: String, meta: Meta?, permissions: Map<String, List<String>>): Boolean =
        if (name.startsWith("direct-to:")) directTo(name, recipient, meta) else audio(meta, permissions)

    fun video(name: String, wanted: Boolean, foreground: Boolean) =
        name == "pgm" && wanted && foreground

    fun trusted(type: String, identity: String?, meta: Meta?): Boolean = when (type) {
        "director:set-mic-state" -> meta?.role == "director"
        "tally:state" -> identity == null || identity.startsWith("obs-tally")
        "participant:mic-state" -> identity != null
        "room:permissions-updated" -> identity == null
        "room:slots-updated" -> identity == null
        else -> false
    }

    fun terminal(reason: String): String? = when (reason) {
        "DUPLICATE_IDENTITY" -> "这个机位已在其他设备上打开"
        "PARTICIPANT_REMOVED" -> "你已被导播移出房间"
        "ROOM_DELETED", "ROOM_CLOSED" -> "房间已关闭"
        else -> null
    }

    /**
     * Example: attempt 3 gives 8000 ms; attempt 5 and above gives 32000, capped to 30000.
     */
    fun retryDelay(attempt: Int): Long = minOf(30_000L, 1_000L shl attempt.coerceIn(0, 5))
}
