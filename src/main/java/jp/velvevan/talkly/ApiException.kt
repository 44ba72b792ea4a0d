package jp.velvevan.talkly

/** An error answer of the join backend: the HTTP status and the message to show. */
class ApiException(val code: Int, override val message: String) : Exception(message)
