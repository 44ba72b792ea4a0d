package jp.velvevan.talkly

import kotlinx.serialization.json.Json

/** The JSON of the backend and the room's data messages; unknown keys are ignored. */
val wireJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
