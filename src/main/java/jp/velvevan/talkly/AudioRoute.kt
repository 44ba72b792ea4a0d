package jp.velvevan.talkly

object AudioRoute {
    /** A readable label of an audio output, by its audioswitch device name. */
    fun label(name: String): String = when (name) {
        "Speakerphone" -> "扬声器"
        "Earpiece" -> "听筒"
        "Wired Headset" -> "有线耳机"
        "Bluetooth" -> "蓝牙耳机"
        else -> name
    }
}
