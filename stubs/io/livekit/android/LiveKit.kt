// Stand-in for the LiveKit Android SDK, written for this project; runs in-process.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}

data class ConnectOptions(val autoSubscribe: Boolean = true)
