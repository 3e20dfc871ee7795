/*
 * Runs the phone's side of an SMS gateway as a foreground service: it polls a server, hands any
 * send job to the SIM, and reports progress. Each start posts `tick` onto one private background
 * thread. Each tick loads the stored state and stops the service if the gateway is off. Otherwise
 * it refreshes the session, sends a throttled heartbeat with diagnostics, runs one `GatewayLoop`
 * step, writes a status map, updates the notification, and reposts itself 1–60 s later. Ticks
 * share the server-clock sample, the failure count and the cached diagnostics; the pause action
 * sets a flag and persists `userPaused` to end the cycle.
 */
package app.calsario.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import app.calsario.MainActivity
import app.calsario.R
import app.calsario.data.Gate
import app.calsario.data.SecretStore
import app.calsario.data.writeStatus
import app.calsario.loop.GatewayLoop
import app.calsario.loop.Modem
import app.calsario.protocol.ApiException
import app.calsario.protocol.DeviceClient
import app.calsario.protocol.UrlHttp
import app.calsario.protocol.backoffMillis
import app.calsario.protocol.epochMillis
import app.calsario.protocol.explain
import app.calsario.protocol.iso
import app.calsario.protocol.serverNow
import app.calsario.telephony.hasPhonePermission
import app.calsario.telephony.hasSmsPermission
import app.calsario.telephony.readSims
import app.calsario.telephony.sendSms
import app.calsario.telephony.simReports
import java.time.Instant

/**
 * The foreground service that runs the gateway loop while the gateway is enabled.
 */
class GatewayService : Service() {

    // One thread for the whole service keeps modem calls off the main
    // thread without racing one another.
    private val thread = HandlerThread("calsario-gateway")
    /**
     * Created in `onCreate` from the thread's looper. Every tick is posted here, so only one tick
     * runs at a time.
     */
    private lateinit var handler: Handler

    // The server's clock, kept along with the moment of reading so it can
    // be turned into "now" later without asking the server again.
    private var dateMillis: Long? = null
    /**
     * Elapsed-realtime moment at which `dateMillis` was taken; `serverNow` combines the two with
     * the current elapsed time to estimate server time.
     */
    private var dateSampleElapsed = 0L
    /**
     * Count of consecutive failed ticks, fed to `backoffMillis`; reset to 0 once a loop step
     * completes.
     */
    private var failures = 0
    /**
     * Elapsed realtime of the last full heartbeat round. Starting at 0 makes the first tick send
     * one unless the device booted under 30 s ago.
     */
    private var lastBeat = 0L

    // Results of the last diagnostics call, reused in every status update.
    private var cachedCanSend = false
    private var cachedMode = ""
    private var cachedAccount = ""
    /**
     * Shown until the first diagnostics call replaces it.
     */
    private var cachedDetail = "Телефон выходит на связь."

    // Set by the pause action; a queued tick checks it before doing anything.
    private var stoppedByUser = false

    /**
     * The thread must start before its looper is read. The channel must exist before
     * `startAsForeground` builds a notification on it. Calling `startForeground` here follows
     * `startForegroundService` in `start` promptly.
     */
    override fun onCreate() {
        super.onCreate()
        thread.start()
        handler = Handler(thread.looper)
        Gate.running = true
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Шлюз CalsaRio", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Показывает, что телефон готов отправлять SMS"
            },
        )
        startAsForeground("CalsaRio ждёт сообщения")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PAUSE) {
            // Pause requested from the notification on this phone.
            stoppedByUser = true
            // Persisting the pause makes later ticks or a sticky restart stop at the `userPaused`
            // check, not just this instance.
            SecretStore(this).update { it.copy(userPaused = true) }
            writeStatus(this, mapOf("running" to "false", "detail" to "Пауза включена на этом телефоне."))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A fresh start clears an earlier pause flag so ticks run again.
        stoppedByUser = false
        // Restarting must not leave two ticks running.
        handler.removeCallbacksAndMessages(null)
        handler.post { tick() }
        // After the system recreates a sticky service the intent may be null; that falls through
        // to this tick path.
        return START_STICKY
    }

    override fun onDestroy() {
        // The worker is gone now, so nothing may report it as running.
        Gate.running = false
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
        super.onDestroy()
    }

    private fun tick() {
        // A pause that arrived while this tick was queued wins.
        if (stoppedByUser) return
        val store = SecretStore(this)
        // If secure storage cannot be opened, for example while the device is locked, the service
        // stops instead of rescheduling.
        val state = try {
            store.load()
        } catch (_: Exception) {
            writeStatus(this, mapOf("running" to "false", "detail" to "Не удалось открыть защищённые данные. Откройте приложение после разблокировки экрана."))
            stopSelf()
            return
        }
        if (!state.gatewayEnabled || state.userPaused || state.session.isBlank()) {
            writeStatus(this, mapOf("running" to "false", "detail" to "Шлюз выключен."))
            stopSelf()
            return
        }

        // Delay after a successful tick; the error paths below replace it with a backoff.
        var nextDelay = 3_000L
        try {
            val client = DeviceClient(state.server, UrlHttp("0.1.1"), state.session, state.credential)
            refreshIfNeeded(store, client)
            // The clock is noted after every server call so the newest server date is used for
            // `serverNow`.
            noteClock(client)
            // Heartbeat, telemetry and diagnostics run at most once per 30 s of elapsed time. For
            // example, with `lastBeat` 100 000 and now 125 000 the gap is 25 000, so the block is
            // skipped.
            if (SystemClock.elapsedRealtime() - lastBeat > 30_000) {
                val now = iso(System.currentTimeMillis())
                client.heartbeat(now)
                noteClock(client)
                if (hasPhonePermission(this)) {
                    client.telemetry(now, simReports(this))
                    noteClock(client)
                }
                val health = client.diagnostics()
                noteClock(client)
                cachedCanSend = health.canSend
                cachedMode = health.mode
                cachedAccount = health.accountName
                cachedDetail = if (health.canSend) {
                    "Связь есть. Сервер пока не присылал задание на отправку."
                } else {
                    explain("not_entitled")
                }
                writeStatus(this, statusFields(cachedDetail))
                // Set only after every call in the block succeeds. If one throws, the next tick
                // retries the whole block.
                lastBeat = SystemClock.elapsedRealtime()
            }
            // The SIM lookup yields an empty list without phone permission; the loop decides what
            // that means.
            val loop = GatewayLoop(client, Gate.book(this), AndroidModem(this), {
                if (hasPhonePermission(this)) readSims(this).map { it.subscriptionId } else emptyList()
            })
            // Without SMS permission the loop is not ticked at all.
            val result = if (!hasSmsPermission(this)) "sms_permission" else loop.tick(serverNow(dateMillis, SystemClock.elapsedRealtime(), dateSampleElapsed), true)
            // Reached only when the loop step did not throw, so one good tick ends any backoff.
            failures = 0
            val text = when (result) {
                "idle" -> cachedDetail
                "no_grant" -> "Задание получено. Сервер пока не разрешил отправку. Повторим сами."
                "lease_over" -> "Срок этого задания вышел. Новое сообщение придёт само."
                "paused" -> "Отправка на паузе."
                "clock" -> explain("clock")
                "already_started" -> "Это задание уже отправляется. Повтор заблокирован."
                "sim_missing" -> explain("sim_missing")
                "sim_ambiguous" -> explain("sim_ambiguous")
                "sent_to_modem" -> "Задание получено. Сообщение передано SIM-карте."
                else -> explain(result)
            }
            writeStatus(this, statusFields(text))
            // The notification text comes from the loop result first, then from the cached
            // diagnostics.
            startAsForeground(if (result == "sent_to_modem" || result == "already_started") "Телефон отправляет SMS" else if (cachedCanSend) "На связи, ждёт задание" else "Подключён, отправка ещё не включена")
            // The client may have replaced its session or credential during the calls. They are
            // written back only when they differ, avoiding a store write each tick.
            if (state.session != client.session || state.credential != client.credential) {
                store.update {
                    it.copy(
                        session = client.session,
                        credential = client.credential,
                    )
                }
            }
        } catch (e: ApiException) {
            // A server-reported error: backoff grows with consecutive failures, and a retry-after
            // hint replaces it. For example, 120 s becomes 120 000 ms and is then clamped to 60
            // 000.
            failures++
            nextDelay = backoffMillis(failures)
            // An unauthenticated reply triggers a credential rotation before the next tick.
            if (e.code == "unauthenticated") recoverSession(store)
            writeStatus(this, statusFields(explain(e.code, e.retryAfterSeconds)))
            e.retryAfterSeconds?.let { nextDelay = it * 1000L }
        } catch (e: Exception) {
            failures++
            nextDelay = backoffMillis(failures)
            writeStatus(this, statusFields("Нет связи с сервером. Повторим сами."))
        }
        // Every path that reaches here reschedules; only the early returns above end the cycle.
        nextDelay = nextDelay.coerceIn(1_000, 60_000)
        handler.postDelayed({ tick() }, nextDelay)
    }

    /**
     * Reloads the stored expiry and refreshes when it reads as 0 or is less than an hour away. For
     * example, 30 minutes left is 1 800 000 ms, under 3 600 000, so it refreshes. Errors propagate
     * to `tick`'s handlers.
     */
    private fun refreshIfNeeded(store: SecretStore, client: DeviceClient) {
        val expiry = epochMillis(store.load().sessionExpiresAt)
        if (expiry == 0L || expiry - System.currentTimeMillis() < REFRESH_AHEAD_MS) {
            val ticket = client.refreshSession()
            store.update {
                it.copy(session = ticket.session, sessionExpiresAt = ticket.sessionExpiresAt)
            }
            noteClock(client)
        }
    }

    /**
     * Builds a fresh client from reloaded state and rotates the credential, storing the new
     * credential, session and expiry together. Without a stored credential there is nothing to
     * rotate. Failures are reported in the status and not rethrown.
     */
    private fun recoverSession(store: SecretStore) {
        val state = store.load()
        if (state.credential.isBlank()) return
        try {
            val client = DeviceClient(state.server, UrlHttp("0.1.1"), state.session, state.credential)
            val ticket = client.rotateCredential()
            store.update {
                it.copy(
                    credential = ticket.credential,
                    session = ticket.session,
                    sessionExpiresAt = ticket.sessionExpiresAt,
                )
            }
        } catch (_: Exception) {
            writeStatus(this, mapOf("running" to "true", "detail" to explain("unauthenticated")))
        }
    }

    /**
     * Keeps the previous sample when the client has no date from its last response.
     */
    private fun noteClock(client: DeviceClient) {
        client.lastDateMillis?.let {
            dateMillis = it
            dateSampleElapsed = SystemClock.elapsedRealtime()
        }
    }

    /**
     * The sync stamp uses the device clock, not the server estimate.
     */
    private fun statusFields(detail: String) = mapOf(
        "running" to "true",
        "detail" to detail,
        "mode" to cachedMode,
        "can_send" to cachedCanSend.toString(),
        "account" to cachedAccount,
        "sync" to Instant.now().toString(),
    )

    /**
     * Request codes 1 and 2 keep the open and pause intents distinct. Calling `startForeground`
     * again with the same ID replaces the visible notification text.
     */
    private fun startAsForeground(text: String) {
        val openingIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val pauseIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, GatewayService::class.java).setAction(ACTION_PAUSE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("CalsaRio")
            .setContentText(text)
            .setContentIntent(openingIntent)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Пауза", pauseIntent).build())
            .build()
        // From API 34 on, a foreground service must pass its type when it starts.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
    }

    /**
     * Adapts the telephony helpers to the `Modem` interface that `GatewayLoop` drives.
     */
    private class AndroidModem(val context: Context) : Modem {
        override fun segmentCount(subscriptionId: String, text: String): Int =
            app.calsario.telephony.segmentCount(subscriptionId, text)

        override fun send(subscriptionId: String, to: String, text: String, attemptId: String, parts: Int) {
            val power = context.getSystemService(PowerManager::class.java)
            val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calsario:send")
            // The timeout releases the lock by itself after 15 s. That is why the release below
            // checks `isHeld`: releasing a lock that is no longer held throws.
            lock.acquire(15_000)
            try {
                sendSms(context, subscriptionId, to, text, attemptId, parts)
            } finally {
                if (lock.isHeld) lock.release()
            }
        }
    }

    companion object {
        private const val CHANNEL = "gateway"
        private const val NOTIFICATION_ID = 41
        /**
         * One hour, the margin `refreshIfNeeded` uses before session expiry.
         */
        private const val REFRESH_AHEAD_MS = 60 * 60 * 1000L
        const val ACTION_PAUSE = "app.calsario.PAUSE"

        /**
         * Starting as a foreground service obliges `startForeground` soon after, which `onCreate`
         * does.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, GatewayService::class.java))
        }
    }
}
