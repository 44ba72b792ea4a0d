package jp.velvevan.talkly

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room

// 用 join 返回的 url/token 连接主房（ConnectOptions 首参显式为 false，其余取默认）。
class RoomConnector(private val room: Room, private val joined: JoinResponse) {
    /**
     * Only the first option is set explicitly; the rest keep library defaults.
     */
    suspend fun run() = room.connect(joined.livekitUrl, joined.livekitToken, ConnectOptions(false))
}
