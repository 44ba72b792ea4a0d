// A small working replacement of the join backend (POST /api/livekit/...), for the tests and the
// start, serving on 127.0.0.1. Rooms come from rooms.json; sessions live in memory.
package jp.velvevan.talkly.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.livekit.android.standin.StandInServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

class JoinBackend(port: Int = System.getProperty("talkly.backend.port", "0").toInt()) : AutoCloseable {
    private class Room(
        val id: String, val slug: String, val token: String, val name: String,
        val enabledRoles: List<String>, val rolePermissions: JsonObject, val slots: List<Pair<String, String>>,
    )

    private class Session(val id: String, val slug: String, val slot: String, val name: String)

    private class Fail(val status: Int, val body: JsonObject) : Exception() {
        constructor(status: Int, code: String) : this(status, buildJsonObject { put("error", code) })
    }

    private val rooms: Map<String, Room> = loadRooms()
    private val sessions = mutableMapOf<String, Session>()
    private val lock = Any()
    private val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "join-backend").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/") { ex -> serve(ex) }
        executor = this@JoinBackend.executor
        start()
    }

    val origin: String = "http://127.0.0.1:${server.address.port}"

    fun inviteLink(slug: String): String = "$origin/r/$slug/join?t=${rooms.getValue(slug).token}"

    override fun close() {
        server.stop(0)
        executor.shutdown()
    }

    private fun serve(ex: HttpExchange) {
        val (status, body) = try {
            val path = ex.requestURI.path.removePrefix("/api/livekit/")
            if (ex.requestMethod != "POST" || path !in setOf("room-info", "token", "release-slot")) throw Fail(404, "not_found")
            val req = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
                .getOrElse { throw Fail(400, "invalid_body") }
            when (path) {
                "room-info" -> 200 to roomInfo(req)
                "token" -> 200 to join(req)
                else -> 200 to release(req)
            }
        } catch (f: Fail) {
            f.status to f.body
        } catch (e: Exception) {
            500 to buildJsonObject { put("error", "internal") }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "invalid_body")

    /** The body, token and room checks shared by every path. */
    private fun room(req: JsonObject): Room {
        val slug = req.need("slug")
        val token = req.need("token")
        val room = rooms.values.find { it.token == token } ?: throw Fail(401, "invalid_token")
        if (room.slug != slug) throw Fail(404, "room_not_found")
        return room
    }

    /** The room's slots with their current occupancy; call under [lock]. */
    private fun slots(room: Room) = buildJsonArray {
        for ((identity, label) in room.slots) {
            val holder = sessions.values.find { it.slug == room.slug && it.slot == identity }
            addJsonObject {
                put("identity", identity)
                put("label", label)
                put("occupied", holder != null)
                put("occupantName", holder?.name)
            }
        }
    }

    /** Tells the LiveKit room its occupancy changed; call under [lock] so updates go out in order. */
    private fun announce(room: Room) = StandInServer.room(room.slug).sendData(
        buildJsonObject { put("type", "room:slots-updated"); put("slots", slots(room)) }.toString(),
    )

    private fun roomInfo(req: JsonObject): JsonElement {
        val room = room(req)
        return synchronized(lock) {
            buildJsonObject {
                put("roomSlug", room.slug)
                put("roomName", room.name)
                put("role", req.str("role") ?: "camera")
                put("enabledRoles", buildJsonArray { room.enabledRoles.forEach { add(JsonPrimitive(it)) } })
                put("slots", slots(room))
            }
        }
    }

    private fun join(req: JsonObject): JsonElement {
        val room = room(req)
        val name = req.need("name")
        val role = req.str("role") ?: "camera"
        if (role !in room.enabledRoles) throw Fail(403, "role_disabled")
        val slot = req.str("cameraSlot")
        if (slot.isNullOrBlank()) throw Fail(400, "camera_slot_required")
        if (room.slots.none { it.first == slot }) throw Fail(404, "camera_slot_not_found")
        return synchronized(lock) {
            // The previous session is freed only when the join succeeds: a taken slot keeps it.
            val previous = req.str("previousSessionId")?.let { sessions[it] }?.takeIf { it.slug == room.slug }
            val holder = sessions.values.find { it.slug == room.slug && it.slot == slot && it !== previous }
            if (holder != null) {
                throw Fail(409, buildJsonObject { put("error", "camera_slot_taken"); put("occupantName", holder.name) })
            }
            previous?.let { sessions.remove(it.id) }
            val session = Session(UUID.randomUUID().toString(), room.slug, slot, name)
            sessions[session.id] = session
            announce(room)
            val metadata = buildJsonObject { put("role", role); put("displayName", name) }.toString()
            buildJsonObject {
                put("livekitToken", StandInServer.token(room = room.slug, identity = slot, name = name, metadata = metadata))
                put("livekitUrl", StandInServer.URL)
                put("identity", slot)
                put("role", role)
                put("sessionId", session.id)
                put("rolePermissions", room.rolePermissions)
                put("roomId", room.id)
                put("roomSlug", room.slug)
                put("roomName", room.name)
                put("slots", slots(room))
            }
        }
    }

    private fun release(req: JsonObject): JsonElement {
        val room = room(req)
        synchronized(lock) {
            val session = req.str("sessionId")?.let { sessions[it] }?.takeIf { it.slug == room.slug }
            if (session != null) {
                sessions.remove(session.id)
                announce(room)
            }
        }
        return JsonObject(emptyMap())
    }

    private fun loadRooms(): Map<String, Room> {
        val text = JoinBackend::class.java.getResource("/rooms.json")?.readText() ?: error("rooms.json not on the classpath")
        return Json.parseToJsonElement(text).jsonArray.map { it.jsonObject }.associate { o ->
            fun s(key: String) = o.getValue(key).jsonPrimitive.content
            val room = Room(
                id = s("id"), slug = s("slug"), token = s("token"), name = s("name"),
                enabledRoles = o.getValue("enabledRoles").jsonArray.map { it.jsonPrimitive.content },
                rolePermissions = o.getValue("rolePermissions").jsonObject,
                slots = o.getValue("slots").jsonArray.map {
                    it.jsonObject.getValue("identity").jsonPrimitive.content to it.jsonObject.getValue("label").jsonPrimitive.content
                },
            )
            room.slug to room
        }
    }
}
