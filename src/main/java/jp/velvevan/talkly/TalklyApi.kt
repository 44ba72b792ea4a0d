/*
 * Posts JSON bodies to backend endpoints under the origin's /api/livekit path and decodes the
 * replies with wireJson. info, join and release each build a body and pass it to post, which runs
 * the blocking OkHttp call on the IO dispatcher. A 2xx reply returns the raw body text. Any other
 * status becomes an ApiException holding the status and a message chosen from the status or the
 * body's error field.
 */
package jp.velvevan.talkly

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON-over-POST client for the LiveKit join backend at the invite's origin.
 * Server error codes are mapped to user-facing messages.
 */
class TalklyApi (
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        // Follow no redirects, so a 3xx surfaces as an HTTP error.
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {

    /**
     * The body always sends the role "camera", and the reply must decode as RoomInfo or
     * decodeFromString throws.
     */
    suspend fun info(invite: Invite): RoomInfo = wireJson.decodeFromString(
        RoomInfo.serializer(),
        post(
            invite.origin,
            "room-info",
            buildJsonObject { put("slug", invite.slug); put("token", invite.token); put("role", "camera") }.toString(),
        ),
    )

    suspend fun join(session: Session): JoinResponse = wireJson.decodeFromString(
        JoinResponse.serializer(),
        post(
            session.origin,
            "token",
            wireJson.encodeToString(
                JoinRequest.serializer(),
                JoinRequest(session.slug, session.token, session.name, session.slot, session.previousSessionId),
            ),
        ),
    )

    suspend fun release(session: Session) {
        // Without an earlier session id there is nothing to free, so no request is sent.
        val prev = session.previousSessionId ?: return
        post(
            session.origin,
            "release-slot",
            buildJsonObject {
                put("slug", session.slug); put("token", session.token); put("role", "camera"); put("sessionId", prev)
            }.toString(),
        )
    }

    /**
     * Redirects are not followed, so a 3xx reply also lands in the error branch.
     */
    private suspend fun post(origin: String, path: String, body: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$origin/api/livekit/$path")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response once the body is read, including when the error branch throws.
        client.newCall(req).execute().use { res ->
            val raw = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                // A body that is not a JSON object gives null here, which leads to the generic
                // message with the status.
                val obj = runCatching { wireJson.parseToJsonElement(raw).jsonObject }.getOrNull()
                // For 409 the error field is ignored and the status alone picks the message; for
                // example, a 404 with error "room_not_found" gives the room-closed message.
                val code = if (res.code == 409) null else obj?.get("error")?.jsonPrimitive?.contentOrNull
                val msg = when {
                    // The occupantName from the body is put into the message, or a fixed fallback
                    // name is used when it is absent.
                    res.code == 409 -> "机位已被「${obj?.get("occupantName")?.jsonPrimitive?.contentOrNull ?: "其他成员"}」占用，请选择其他机位"
                    code == "invalid_token" -> "邀请链接已失效，请向导播获取新链接"
                    code == "invalid_body" -> "无法加入房间，请检查链接和机位后重试"
                    code == "room_not_found" || code == "room_archived" -> "房间不存在或已关闭"
                    code == "camera_slot_not_found" || code == "camera_slot_required" -> "请选择有效机位"
                    code == "role_disabled" -> "该房间尚未启用机位，请联系导播"
                    else -> "服务暂时不可用（${res.code}）"
                }
                throw ApiException(res.code, msg)
            }
            // An empty body becomes an empty string, which the callers' decoding then rejects.
            raw
        }
    }
}
