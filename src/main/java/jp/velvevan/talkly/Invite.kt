/*
 * Turns a pasted invite link into an Invite. A missing scheme becomes https, and the URI needs an
 * http(s) scheme, a host and no user info. The path must be "r" plus at least two segments, and
 * the decoded query must carry a non-blank "t" token. Rejections are thrown, never returned as
 * null.
 */
package jp.velvevan.talkly

import java.net.URI
import java.net.URLDecoder

/**
 * 邀请链接：解析出 origin（取链接自身的 scheme 与 authority）、slug、token 和可选的摄像位；只认 http(s)。
 */
data class Invite(val origin: String, val slug: String, val token: String, val slot: String?) {
    companion object {
        fun parse(raw: String): Invite {
            val s = raw.trim().let { if ("://" in it) it else "https://$it" }
            val uri = try { URI(s) } catch (e: Exception) { throw IllegalStateException("") }
            if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank() || uri.userInfo != null)
                throw IllegalArgumentException("邀请链接地址无效")
            val parts = uri.path.split('/').filter { it.isNotEmpty() }
            if (parts.size < 3 || parts[0] != "r") throw IllegalArgumentException("")
            val query = buildMap {
                // A missing query splits into one empty pair, and for a repeated key the last
                // value wins.
                for (kv in (uri.rawQuery ?: "").split('&')) {
                    val (k, v) = kv.split('=', limit = 2).let { p ->
                        URLDecoder.decode(p[0], "UTF-8") to URLDecoder.decode(p.getOrElse(1) { "" }, "UTF-8")
                    }
                    put(k, v)
                }
            }
            if (query["role"] != null && query["role"] != "camera") throw IllegalArgumentException("")
            val slug = parts[1]; val slot = parts[2]
            // 路径第三段为 "join" 时无摄像位，否则取第四段作为摄像位
            val cameraSlot = when {
                parts.size == 3 && slot == "join" -> null
                parts.size == 4 && slot == "" -> parts[3]
                else -> throw IllegalStateException("")
            }
            val token = query["t"].orEmpty()
            if (token.isBlank()) throw IllegalArgumentException("")
            // The raw authority keeps any port, so "host:8080" stays in the origin.
            return Invite("${uri.scheme}://${uri.rawAuthority}", slug, token, cameraSlot)
        }
    }
}
