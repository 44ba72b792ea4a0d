/*
 * Plain JVM tests of the rules beneath the app's behaviour: Invite.parse, TalklyApi's mapping of
 * error answers to messages against a MockWebServer, and Protocol's metadata parsing, audio
 * subscriptions, message trust, terminal reasons and retry delay, plus Tally.of and
 * MicState.parse. They fix the contracts that IntercomService and the screens rely on.
 */
package jp.velvevan.talkly

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on. */
class RulesTest {
    @Test
    fun inviteParse() {
        // A missing scheme becomes https, surrounding spaces are trimmed, %20 is decoded, and
        // other query keys are ignored.
        assertEquals(
            Invite("https://talk.example:8443", "studio-a", "a b", null),
            Invite.parse(" talk.example:8443/r/studio-a/join?role=camera&t=a%20b "),
        )
        // A wrong scheme, a missing t, and a path not under /r/ each throw.
        assertThrows(IllegalArgumentException::class.java) { Invite.parse("ftp://talk.example/r/studio-a/join?t=x") }
        assertThrows(IllegalArgumentException::class.java) { Invite.parse("https://talk.example/r/studio-a/join?x=1") }
        assertThrows(IllegalArgumentException::class.java) { Invite.parse("https://talk.example/s/studio-a/join?t=x") }
    }

    @Test
    fun talklyApiMapsErrorAnswersToMessages() = MockWebServer().use { server ->
        val session = Session(server.url("/").toString().trimEnd('/'), "studio-a", "t", "小王", "cam-1")
        // Queues one answer and returns the message of the ApiException that the join throws.
        fun answer(code: Int, body: String): String {
            server.enqueue(MockResponse().setResponseCode(code).setBody(body))
            return assertThrows(ApiException::class.java) { runBlocking { TalklyApi().join(session) } }.message
        }
        // For 409 the occupant's name is shown whatever the error field says; a body that is not
        // JSON falls back to a generic name.
        assertEquals("机位已被「老李」占用，请选择其他机位", answer(409, """{"error":"invalid_token","occupantName":"老李"}"""))
        assertEquals("机位已被「其他成员」占用，请选择其他机位", answer(409, "taken"))
        assertEquals("邀请链接已失效，请向导播获取新链接", answer(401, """{"error":"invalid_token"}"""))
        // Two 400 answers give different messages, so for them the error field decides.
        assertEquals("无法加入房间，请检查链接和机位后重试", answer(400, """{"error":"invalid_body"}"""))
        assertEquals("房间不存在或已关闭", answer(404, """{"error":"room_archived"}"""))
        assertEquals("请选择有效机位", answer(400, """{"error":"camera_slot_required"}"""))
        assertEquals("该房间尚未启用机位，请联系导播", answer(403, """{"error":"role_disabled"}"""))
        // An unknown answer, even an HTML body, reports its status code.
        assertEquals("服务暂时不可用（502）", answer(502, "<html>bad gateway</html>"))
        // The first request recorded is the join, sent to the token path.
        assertEquals("/api/livekit/token", server.takeRequest().path)
    }

    @Test
    fun protocolMeta() {
        // Extra keys are ignored; a blank name, a role that is not a string, or text that is not
        // JSON gives null.
        assertEquals(Meta("director", "老张"), Protocol.meta("""{"role":"director","displayName":"老张","x":1}"""))
        assertNull(Protocol.meta("""{"role":"director","displayName":" "}"""))
        assertNull(Protocol.meta("""{"role":{},"displayName":"老张"}"""))
        assertNull(Protocol.meta("not json"))
    }

    @Test
    fun protocolAudioTrack() {
        val director = Meta("director", "老张")
        val camera = Meta("camera", "老李")
        // A direct track is heard only from a director and only when it names this identity,
        // whatever the permissions.
        assertTrue(Protocol.audioTrack("direct-to:cam-1", "cam-1", director, emptyMap()))
        assertFalse(Protocol.audioTrack("direct-to:cam-2", "cam-1", director, emptyMap()))
        assertFalse(Protocol.audioTrack("direct-to:cam-1", "cam-1", camera, mapOf("camera" to listOf("camera"))))
        // A microphone is heard from a director always, from a camera only when the camera role
        // lists camera, and never without metadata.
        assertTrue(Protocol.audioTrack("microphone", "cam-1", director, emptyMap()))
        assertFalse(Protocol.audioTrack("microphone", "cam-1", camera, emptyMap()))
        assertTrue(Protocol.audioTrack("microphone", "cam-1", camera, mapOf("camera" to listOf("camera"))))
        assertFalse(Protocol.audioTrack("microphone", "cam-1", null, emptyMap()))
    }

    @Test
    fun protocolTrustsEachMessageTypeFromItsSenders() {
        val director = Meta("director", "老张")
        // Trust depends on the type and the sender: tally only from an obs-tally identity,
        // participant:mic-state from any sender with an identity, slots-updated even without a
        // sender, and no unknown type.
        assertTrue(Protocol.trusted("director:set-mic-state", "director-1", director))
        assertFalse(Protocol.trusted("director:set-mic-state", "cam-2", Meta("camera", "老李")))
        assertTrue(Protocol.trusted("tally:state", "obs-tally-2", null))
        assertFalse(Protocol.trusted("tally:state", "director-1", director))
        assertTrue(Protocol.trusted("participant:mic-state", "cam-2", null))
        assertFalse(Protocol.trusted("participant:mic-state", null, null))
        assertTrue(Protocol.trusted("room:slots-updated", null, null))
        assertFalse(Protocol.trusted("room:permissions-updated", "director-1", director))
        assertFalse(Protocol.trusted("room:unknown", null, null))
    }

    @Test
    fun protocolTerminalReasonsAndRetryDelay() {
        assertEquals("这个机位已在其他设备上打开", Protocol.terminal("DUPLICATE_IDENTITY"))
        assertEquals("你已被导播移出房间", Protocol.terminal("PARTICIPANT_REMOVED"))
        assertEquals("房间已关闭", Protocol.terminal("ROOM_CLOSED"))
        assertNull(Protocol.terminal("MEDIA_FAILURE"))
        // The delay doubles from 1000 ms and is capped at 30000: a negative attempt counts as 0,
        // and from 5 on it stays at the cap.
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 16_000L, 30_000L, 30_000L), listOf(-3, 0, 1, 4, 5, 40).map(Protocol::retryDelay))
    }

    @Test
    fun tallyOf() {
        val onBoth = CamState(identity = "cam-3", connected = true, pgmSlot = 3, pvw = 3)
        // With PGM and PVW both on slot 3, PGM wins.
        assertEquals(Tally.ON_AIR, Tally.of(onBoth))
        assertEquals(Tally.PREVIEW, Tally.of(onBoth.copy(pgmSlot = 1)))
        assertEquals(Tally.STANDBY, Tally.of(onBoth.copy(connected = false)))
        // Off air when disconnected, or when the identity is not cam-3, even though the number
        // matches.
        assertEquals(Tally.STANDBY, Tally.of(onBoth.copy(identity = "director-3")))
    }

    @Test
    fun micStateParse() {
        assertEquals(MicState.ON, MicState.parse("on"))
        // Parsing is case-sensitive, and null gives null.
        assertNull(MicState.parse("ON"))
        assertNull(MicState.parse(null))
    }
}
