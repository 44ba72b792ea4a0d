/*
 * Pairs a role string with a name, as a value compared by both fields.
 */
package jp.velvevan.talkly

data class Meta(val role: String, val name: String)
