/*
 * Hands the provided JoinResponse to IntercomService.runConnection and returns whatever that call
 * yields.
 */
package jp.velvevan.talkly

import kotlinx.coroutines.CoroutineScope

// 切机位用：用刚取到的 JoinResponse 连接新房。
class SlotSwitchRunner(private val service: IntercomService, private val joined: JoinResponse) {
    suspend fun run(scope: CoroutineScope) = service.runConnection(joined)
}
