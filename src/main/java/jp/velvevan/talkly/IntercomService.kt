/*
 * Runs one talkback session as a foreground service and publishes everything the screens show
 * through a single StateFlow in the companion, because onBind returns null and the activity binds
 * nothing. onStartCommand decodes the session from the intent, puts up the notification and starts
 * the session loop through restart, which cancels and joins any earlier loop first, so one
 * connection is shut down before the next is built. The loop joins through the backend and runs
 * one room connection until it ends. It then ends the session on a terminal reason or a backend
 * error, or else waits Protocol.retryDelay and tries again. While connected, handleData, refresh
 * and the calls from the screens all write the shared state through change and re-apply the
 * microphone and the subscriptions.
 */
package jp.velvevan.talkly

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The foreground service that holds a session: joins through the backend, connects the room,
 * publishes the microphone, and keeps the connection (with retries) while the screen is off.
 */
class IntercomService : Service() {
    /**
     * Process-wide, so screens can read the state and reach the running instance without a
     * binding.
     */
    companion object {
        /**
         * onStartCommand and end replace the whole state; onDestroy resets it but keeps the
         * notice.
         */
        private val mutableState = MutableStateFlow(CamState())
        val state: StateFlow<CamState> = mutableState.asStateFlow()

        /**
         * Set in onCreate; onDestroy clears it only if it still points at that instance, so
         * destroying an older instance never clears a newer one.
         */
        var current: IntercomService? = null
            private set

        // An activity of the app is started (MainActivity sets it); PGM video is received only then.
        var foreground = false
    }

    val api = TalklyApi()
    /**
     * A SupervisorJob, so a failing child such as a publishData launch does not cancel the session
     * loop. All of these coroutines run on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Non-null only between runConnection and disconnect; refresh, broadcast and initRenderer do
     * nothing while it is null.
     */
    var room: Room? = null
    var audio: AudioSwitchHandler? = null
    /**
     * The output that selectRoute asked for; disconnect does not clear it, so it outlives a
     * connection.
     */
    var preferredOutput: String? = null
    /**
     * The raw press or tap. applyMic combines it with the state to decide whether to transmit.
     */
    var pressed = false

    /**
     * Null once the session has ended; hold then returns, and leave and changeSlot do nothing.
     */
    private var session: Session? = null
    /**
     * The one running session loop; only restart replaces it.
     */
    private var loop: Job? = null
    /**
     * Created disabled, so only applyMic turns it on.
     */
    private var mic: LocalAudioTrack? = null
    /**
     * Role permissions: taken from the join answer, then replaced by room:permissions-updated.
     * refresh passes them to Protocol.audioTrack.
     */
    private var permissions: Map<String, List<String>> = emptyMap()
    /**
     * The mic-state wire string last announced by each remote identity, shown on that speaker's
     * row.
     */
    private val modes = mutableMapOf<String, String>()
    /**
     * The (mode, transmitting) pair last announced. applyMic sends again only when its result
     * differs from it; it is null before the first broadcast, so the first call does send.
     */
    private var sent: Pair<MicState, Boolean>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        current = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // runCatching turns a malformed extra into null, and that is treated like a missing one.
        val session = intent?.getStringExtra("session")
            ?.let { runCatching { wireJson.decodeFromString(Session.serializer(), it) }.getOrNull() }
        if (session == null) {
            stopSelf()
            // START_NOT_STICKY: after a kill the system does not restart the service with a null
            // intent.
            return START_NOT_STICKY
        }
        startForeground(session)
        this.session = session
        // A fresh state with active set, dropping the notice and anything else left from an
        // earlier session.
        mutableState.value = CamState(active = true, displayName = session.name)
        restart { hold() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels the session loop too; runConnection's NonCancellable shutdown still runs.
        scope.cancel()
        if (current === this) current = null
        // Keeps only the notice, so the join screen can still show why the session ended.
        change { CamState(notice = it.notice) }
        super.onDestroy()
    }

    /**
     * MutableStateFlow.update applies the function atomically, retrying it if another write lands
     * in between.
     */
    fun change(update: (CamState) -> CamState) = mutableState.update(update)

    /**
     * Keeps the session in memory for the next join and in preferences, where resume reads it and
     * leave removes it.
     */
    fun save(session: Session) {
        this.session = session
        getSharedPreferences("talkly", MODE_PRIVATE).edit()
            .putString("session", wireJson.encodeToString(Session.serializer(), session)).apply()
    }

    // Cancels the running session loop, waits until its connection is shut down, then runs next.
    private fun restart(next: suspend () -> Unit) {
        // Read before loop is replaced, so the new job cancels exactly the loop that ran before
        // it.
        val previous = loop
        loop = scope.launch {
            // cancelAndJoin waits until the old runConnection's finally has shut its room down,
            // before next connects anew.
            previous?.cancelAndJoin()
            next()
        }
    }

    // The session loop: join, connect, and after a drop or a failure try again after
    // Protocol.retryDelay; a terminal reason or a backend error ends the session.
    private suspend fun hold(switched: JoinResponse? = null) {
        // Grows after every pass, successful or not, until restart starts a new loop. retryDelay
        // gives 1000 ms for 0, 2000 for 1, 16000 for 4, and 30000 from 5 on.
        var attempt = 0
        // A join answer that changeSlot already obtained. Only the first pass uses it, and it is
        // cleared at the end of that pass.
        var next = switched
        while (true) {
            val joined = next ?: try {
                change(ConnectingStatus(attempt))
                // If the session was ended meanwhile, the loop stops without a notice.
                JoinRequester(this, session ?: return).run(scope)
            } catch (e: ApiException) {
                // The backend refused, so the session ends with its message and is not retried.
                return end(e.message)
            } catch (e: CancellationException) {
                // Rethrown so that restart and onDestroy can stop the loop.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as the network, shows a status and is retried after the
                // delay.
                change(ServiceConnectFailed)
                null
            }
            if (joined != null) {
                change(JoinedState(joined))
                val reason = try {
                    // The identity check is true only for changeSlot's answer on the first pass;
                    // every later pass joins and connects normally.
                    if (joined === next) SlotSwitchRunner(this, joined).run(scope) else runConnection(joined)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // An unexpected failure is retried, but with a null reason, so the
                    // disconnected status is not set.
                    change(ConnectionInterrupted)
                    null
                }
                // A reason that Protocol.terminal maps to text ends the session.
                // PARTICIPANT_REMOVED ends it with the removal notice, while MEDIA_FAILURE maps to
                // null and is retried.
                reason?.let(Protocol::terminal)?.let { return end(it) }
                if (reason != null) change(NetworkDisconnected)
            }
            next = null
            delay(Protocol.retryDelay(attempt++))
        }
    }

    // Ends the session; the join screen shows the notice.
    private fun end(notice: String?) {
        // Cleared first, so any loop, changeSlot or leave that runs later finds no session.
        session = null
        // active is false here, so the activity shows the join screen with the notice.
        mutableState.value = CamState(notice = notice)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // onDestroy follows and keeps that notice.
        stopSelf()
    }

    /** One room connection; returns the reason it ended. */
    suspend fun runConnection(joined: JoinResponse): String = coroutineScope {
        val room = LiveKit.create(applicationContext)
        this@IntercomService.room = room
        permissions = joined.rolePermissions
        // Completed with the reason by the event listener or the heartbeat; awaiting it is what
        // keeps the connection open.
        val disconnected = CompletableDeferred<String>()
        // UNDISPATCHED runs the listener at once until it first suspends, so it is listening
        // before RoomConnector connects.
        val events = launch(start = CoroutineStart.UNDISPATCHED) {
            RoomEventsLauncher(room, this@IntercomService, disconnected).run(this)
        }
        var heartbeat: Job? = null
        try {
            RoomConnector(room, joined).run()
            val track = room.localParticipant.createAudioTrack()
            // Starts disabled, so nothing is sent until applyMic allows it.
            track.enabled = false
            mic = track
            // A failed publish ends this connection with MEDIA_FAILURE, which hold retries.
            if (!AudioTrackPublisher(room, track).run()) return@coroutineScope "MEDIA_FAILURE"
            val handler = AudioSwitchHandler(applicationContext)
            audio = handler
            handler.audioDeviceChangeListener = OutputsChanged(this@IntercomService, handler)
            handler.onAudioFocusChangeListener =
                AudioManager.OnAudioFocusChangeListener { releaseMic(this@IntercomService, handler, it) }
            // Started only after both listeners are set.
            handler.start()
            // Must precede applyMic, which reads state.connected.
            change(ConnectedState)
            applyMic()
            refresh()
            // Announces the mic state even when applyMic just sent the same pair.
            broadcast()
            heartbeat = launch { monitorConnection(this@IntercomService, room, disconnected, handler) }
            disconnected.await()
        } finally {
            // NonCancellable lets the shutdown finish when restart or onDestroy cancels this call,
            // and that is what cancelAndJoin waits for.
            withContext(NonCancellable) { shutdownConnection(events, heartbeat) }
        }
    }

    fun disconnect() {
        audio?.stop()
        audio = null
        room?.disconnect()
        room = null
        mic = null
        // A later connection starts released, even if the finger stayed down.
        pressed = false
        change { it.copy(transmitting = false, pgm = null) }
    }

    // Transmitting only while connected, not interrupted, the mode not OFF, and pressed.
    fun applyMic() {
        val s = state.value
        // Examples: connected, PTT, pressed and not interrupted gives on; mode OFF or a focus
        // interruption gives off whatever pressed is.
        val on = s.connected && !s.interrupted && s.mic != MicState.OFF && pressed
        mic?.enabled = on
        change { it.copy(pressed = pressed, transmitting = on) }
        // s.mic is still current here, since the change above touches only pressed and
        // transmitting.
        if (sent != (s.mic to on)) broadcast()
    }

    // This camera's mic state to the room.
    fun broadcast() {
        // With no room nothing is sent and sent stays as it was, so the next applyMic tries again.
        val room = room ?: return
        val s = state.value
        sent = s.mic to s.transmitting
        val payload = buildJsonObject {
            put("type", "participant:mic-state")
            put("state", s.mic.wire)
            put("transmitting", s.transmitting)
        }.toString().toByteArray(Charsets.UTF_8)
        // Sent from its own coroutine; a failing publishData is swallowed by runCatching.
        scope.launch { runCatching { room.localParticipant.publishData(payload, topic = "talkly") } }
    }

    // Press and release in PTT; the tap in open mic.
    fun ptt(pressed: Boolean) {
        this.pressed = pressed
        applyMic()
    }

    fun setMicMode(mode: MicState) {
        // Open mic starts transmitting at once; PTT and OFF start released. A later tap in open
        // mic goes through ptt and toggles pressed.
        pressed = mode == MicState.ON
        change(MicStateUpdate(mode))
        applyMic()
    }

    fun handleData(event: RoomEvent.DataReceived) {
        if (event.topic != "talkly") return
        val sender = event.participant
        // Malformed JSON or wrongly typed fields are dropped here. The returns below are inline
        // returns that leave handleData.
        runCatching {
            val message = wireJson.parseToJsonElement(event.data.toString(Charsets.UTF_8)).jsonObject
            val type = message["type"]?.jsonPrimitive?.contentOrNull ?: return
            // Each type is accepted only from its own senders: set-mic-state from a director,
            // tally:state from an obs-tally identity, and permissions-updated not from a director,
            // as RulesTest shows.
            if (!Protocol.trusted(type, sender?.identity, Protocol.meta(sender?.metadata))) return
            val text = { key: String -> message[key]?.jsonPrimitive?.contentOrNull }
            when (type) {
                "tally:state" -> {
                    // A slot number; a missing or non-integer value becomes null, which clears the
                    // light.
                    val pgm = message["pgm"]?.jsonPrimitive?.intOrNull
                    val pvw = message["pvw"]?.jsonPrimitive?.intOrNull
                    change { it.copy(pgmSlot = pgm, pvw = pvw) }
                }
                "director:set-mic-state" ->
                    if (text("identity") == state.value.identity) MicState.parse(text("state"))?.let(::setMicMode)
                "participant:mic-state" -> {
                    // Dropped when there is no sender or no state.
                    modes[sender?.identity ?: return] = text("state") ?: return
                    refresh()
                }
                "room:permissions-updated" -> {
                    val serializer = MapSerializer(String.serializer(), ListSerializer(String.serializer()))
                    // Replaces the whole map, so refresh re-decides every audio subscription.
                    permissions = wireJson.decodeFromJsonElement(serializer, message["rolePermissions"] ?: return)
                    refresh()
                }
                "room:slots-updated" -> {
                    val slots = wireJson.decodeFromJsonElement(ListSerializer(Slot.serializer()), message["slots"] ?: return)
                    change { it.copy(slots = slots) }
                }
            }
        }
    }

    // Speakers from the remote participants, and subscriptions by the protocol's rules.
    fun refresh(force: Boolean = false) {
        // Without a room nothing changes; with force, every publication is set again even when it
        // already matches.
        val room = room ?: return
        val s = state.value
        var pgm: VideoTrack? = null
        // Participants whose metadata does not parse still get their subscriptions set, but
        // mapNotNull leaves them out of the speakers.
        val speakers = room.remoteParticipants.values.mapNotNull { participant ->
            val meta = Protocol.meta(participant.metadata)
            for (publication in participant.trackPublications.values) {
                val wanted = if (publication.kind == Track.Kind.AUDIO) {
                    Protocol.audioTrack(publication.name, s.identity, meta, permissions)
                } else {
                    Protocol.video(publication.name, s.pgmWanted, foreground)
                }
                if (force || publication.subscribed != wanted) publication.setSubscribed(wanted)
                // pgm ends up as the track of the last wanted video publication; it is null while
                // that publication has no track yet.
                if (wanted && publication.kind == Track.Kind.VIDEO) pgm = publication.track as? VideoTrack
            }
            // True also when the participant has no audio publication at all.
            val muted = participant.trackPublications.values.none { it.kind == Track.Kind.AUDIO && !it.muted }
            meta?.let {
                Speaker(
                    participant.identity.orEmpty(), it.name, it.role, participant.isSpeaking,
                    participant.audioLevel, muted, modes[participant.identity],
                )
            }
        }
        change { it.copy(speakers = speakers, pgm = pgm, localLevel = room.localParticipant.audioLevel) }
    }

    // The preferred output is kept and selected; maintainAudioRoute tells when the system does not follow.
    fun selectRoute(name: String) {
        // Stored even without a handler.
        preferredOutput = name
        val handler = audio ?: return
        handler.availableAudioDevices.firstOrNull { it.name == name }?.let(handler::selectDevice)
        maintainAudioRoute(handler)
    }

    fun maintainAudioRoute(handler: AudioSwitchHandler) {
        // Ignores a handler left from an earlier connection.
        if (audio !== handler) return
        val preferred = preferredOutput
        // A failure only when the preferred device is available but not selected. A preferred
        // device that is gone, or no preference at all, is not a failure.
        val failed = handler.availableAudioDevices.any { it.name == preferred } &&
            handler.selectedAudioDevice?.name != preferred
        change { it.copy(routeFailed = failed) }
    }

    fun switchPgm(wanted: Boolean) {
        change(PgmStateUpdate(wanted))
        // refresh re-decides the video subscriptions with the new pgmWanted.
        refresh()
    }

    // Joins the new slot; on success its connection replaces the current one.
    fun changeSlot(slot: Slot) {
        // Joins the new slot while the old connection stays up. The request runs in scope rather
        // than in the loop, so a restart does not cancel it.
        val current = session ?: return
        scope.launch {
            val joined = try {
                JoinRequester(this@IntercomService, current.copy(slot = slot.identity)).run(this)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed switch leaves the current connection as it was.
                change(SlotSwitchFailure(e))
                return@launch
            }
            // hold receives the answer and skips its own join on the first pass.
            restart { hold(joined) }
        }
    }

    fun rejoinCurrentRoom() = restart { hold() }

    // Releases the slot, disconnects, forgets the saved session and stops.
    fun leave() {
        // Runs inside restart, so the connection is shut down before the slot is released.
        val current = session ?: return
        restart {
            // Best effort: a failed release still leaves the room.
            runCatching { api.release(current) }
            getSharedPreferences("talkly", MODE_PRIVATE).edit().remove("session").apply()
            // A null notice: leaving on purpose shows no message.
            end(null)
        }
    }

    fun initRenderer(renderer: SurfaceViewRenderer) {
        room?.initVideoRenderer(renderer)
    }

    private fun startForeground(session: Session) {
        val manager = NotificationManagerCompat.from(this)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder("talkly", NotificationManagerCompat.IMPORTANCE_LOW).setName("对讲").build()
        )
        // Tapping the notification opens MainActivity; the PendingIntent is immutable.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, "talkly")
            .setSmallIcon(R.drawable.ic_talkly)
            .setContentTitle("Talkly 对讲中")
            .setContentText("${session.slot.uppercase()} · ${session.name}")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // Notification id 1, with the microphone foreground type.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }
}
