/*
 * Serializable join payload; role defaults to "camera" and previousSessionId to null when omitted.
 */
package jp.velvevan.talkly

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
    val slug: String,
    val token: String,
    val name: String,
    val cameraSlot: String,
    val previousSessionId: String? = null,
    val role: String = "camera",
)
