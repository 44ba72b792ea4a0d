/*
 * Holds a join reply: a connection token and URL, the caller's identity, role and session,
 * per-role permissions, room details and slots.
 */
package jp.velvevan.talkly

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of these fields is missing.
 */
@Serializable
data class JoinResponse(
    val livekitToken: String,
    val livekitUrl: String,
    val identity: String,
    val role: String,
    val sessionId: String,
    val rolePermissions: Map<String, List<String>>,
    val roomId: String,
    val roomSlug: String,
    val roomName: String,
    val slots: List<Slot>,
)
