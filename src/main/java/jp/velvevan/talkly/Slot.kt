/*
 * Serializable slot record; missing fields decode as unoccupied with no occupant name.
 */
package jp.velvevan.talkly

import kotlinx.serialization.Serializable

@Serializable
data class Slot(
    val identity: String,
    val label: String,
    val occupied: Boolean = false,
    val occupantName: String? = null,
)
