package jp.velvevan.talkly

import kotlin.coroutines.cancellation.CancellationException

sealed interface RestResult<out T> {
    data class Ok<T>(val value: T) : RestResult<T>
    data class Fail(val message: String) : RestResult<Nothing>
}

private val roomApi by lazy { TalklyApi() }

/** Reads the room of an invite; a failure carries the message to show. */
suspend fun fetchRoomInfo(origin: String, slug: String, token: String): RestResult<RoomInfo> = try {
    RestResult.Ok(roomApi.info(Invite(origin, slug, token, null)))
} catch (e: ApiException) {
    RestResult.Fail(e.message)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    RestResult.Fail("读取房间失败")
}
