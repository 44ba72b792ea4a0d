package jp.velvevan.talkly

import kotlinx.coroutines.CoroutineScope

// 向服务端 join；回填新 sessionId。
class JoinRequester(private val service: IntercomService, private val session: Session) {
    suspend fun run(scope: CoroutineScope): JoinResponse {
        // A failed join throws before anything is saved.
        val joined = service.api.join(session)
        // Save the returned sessionId before connecting so the next join and release send it.
        service.save(session.copy(previousSessionId = joined.sessionId))
        return joined
    }
}
