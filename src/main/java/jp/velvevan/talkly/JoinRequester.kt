package jp.velvevan.talkly

import kotlinx.coroutines.CoroutineScope

// 向服务端 join；回填新 sessionId 与 identity。
class JoinRequester(private val service: IntercomService, private val session: Session) {
    suspend fun run(scope: CoroutineScope): JoinResponse {
        // A failed join throws before anything is saved.
        val j = service.api.join(session)
        // Save the returned sessionId and identity before connecting so later steps use them.
        service.save(session.copy(sessionId = j.sessionId, identity = j.identity))
        return j
    }
}
