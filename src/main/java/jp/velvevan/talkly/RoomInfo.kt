/*
 * Serializable room description with its slug, name, role, enabled roles and slots.
 */
package jp.velvevan.talkly

import kotlinx.serialization.Serializable

@Serializable
data class RoomInfo(
    val roomSlug: String,
    val roomName: String,
    val role: String,
    val enabledRoles: List<String>,
    val slots: List<Slot>,
)
