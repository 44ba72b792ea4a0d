/*
 * Serializable session record; a missing previousSessionId decodes as null, so no earlier session
 * is linked.
 */
package jp.velvevan.talkly

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val origin: String,
    val slug: String,
    val token: String,
    val name: String,
    val slot: String,
    val previousSessionId: String? = null,
)
