package com.example.paymentspeaker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Foreground service that keeps the app running in the background. As owner it pings the
 * server and uploads queued payments; while listening is on it holds a server-sent events
 * stream to <server>/v1/stream and announces each payment as it arrives.
 *
 * If the stream connects but delivers no data within FIRST_DATA_MS, the listener switches
 * to polling /v1/events every POLL_MS for POLL_PERIOD_MS.
 *
 * Each payment event carries a `seq`; events at or below the last seen seq are dropped.
 */
class SpeakerService : Service() {

    // ONE connection, reassigned per attempt. Kept so onDestroy() (another thread)
    // can disconnect() it instead of waiting out the read timeout.
    @Volatile private var conn: HttpURLConnection? = null

    @Volatile private var running = false

    private var worker: Thread? = null
    private var listener: Thread? = null
    private var accessWorker: Thread? = null
    private var watchdog: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private var pollUntil: Long = 0L
    /**
     * Kept in memory, so priming happens once per service instance.
     */
    private var pollPrimed: Boolean = false

    private var lastTestId: String? = null

    private companion object {
        const val TAG = "PaymentSpeaker"
        const val CHANNEL_ID = "listening"
        const val NOTIFICATION_ID = 4271

        // How long to poll instead of streaming once the stream is found blocked.
        const val POLL_PERIOD_MS = 600_000L

        // Interval between polls.
        const val POLL_MS = 3_000L

        // How long a freshly connected stream may stay silent before it is treated as blocked.
        const val FIRST_DATA_MS = 10_000L
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground()
        // Repeated start commands only refresh the foreground notification. The flag keeps them
        // from starting a second set of threads.
        if (!running) {
            running = true
            worker = Thread({ loop() }, "payment-speaker-worker").apply {
                isDaemon = true; start()
            }
            listener = Thread({ listenLoop() }, "payment-speaker-listener").apply {
                isDaemon = true; start()
            }
            accessWorker = Thread({
                while (running) {
                    try { Access.tick(this); Thread.sleep(60_000) }
                    catch (e: InterruptedException) { break }
                    catch (e: Exception) { /* a failed tick is retried on the next pass */ }
                }
            }, "payment-speaker-access").apply { isDaemon = true; start() }
        }
        // Ask Android to restart the service if it is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        // Closing the socket from this thread unblocks readLine in the listener at once instead of
        // waiting up to the 45 s read timeout.
        try { conn?.disconnect() } catch (e: Exception) {}
        worker?.interrupt()
        listener?.interrupt()
        accessWorker?.interrupt()
        releaseWakeLock()
        super.onDestroy()
    }

    /** Owner: ping the heartbeat and flush the outbox. Listener: do nothing — the
     *  listen loop owns the stream. */
    private fun loop() {
        while (running) {
            try {
                // The role is read on every pass, so a role change takes effect within one sleep
                // interval.
                if (Store.role(this) == Role.OWNER) {
                    pingAsOwner()
                    Outbox.flush(this)
                    if (!Store.listening(this)) {
                        // Only set when not listening, because the listener loop owns the status
                        // while listening is on.
                        PaymentSpeaker.connectionStatus = if (Outbox.size(this) == 0) "Ready"
                        else "${Outbox.size(this)} payment(s) waiting to upload"
                    }
                    Thread.sleep(20_000)
                } else {
                    Thread.sleep(30_000)
                }
            } catch (_: InterruptedException) {
                break
            } catch (e: Exception) {
                Log.w(TAG, "loop error", e)
                // The pause keeps a repeating error from spinning the loop.
                try { Thread.sleep(5_000) } catch (_: InterruptedException) { break }
            }
        }
    }

    /** Listener: keep the event stream open; reconnect with backoff when it drops.
     *  If the stream connects but delivers nothing, poll /v1/events for a while
     *  instead. The backoff resets after a successful connect. */
    private fun listenLoop() {
        var backoff = 1_000L
        while (running) {
            try {
                if (!Store.listening(this)) { releaseWakeLock(); Thread.sleep(5_000); continue }
                acquireWakeLock()
                // Within the poll window the stream is not retried. Once pollUntil passes, the
                // next pass tries the stream again.
                if (System.currentTimeMillis() < pollUntil) {
                    pollOnce()
                    Thread.sleep(POLL_MS)
                    continue
                }
                val didConnect = streamOnce()
                // running may have been cleared by an auth rejection or by onDestroy while the
                // stream was open.
                if (!running) break
                // Checked before the backoff so the switch to polling happens at once. The flag is
                // cleared so the next stream attempt after the poll window starts fresh.
                if (streamBlocked) {
                    // The stream connected but no data arrived in time; poll for a
                    // while instead of reconnecting.
                    streamBlocked = false
                    pollUntil = System.currentTimeMillis() + POLL_PERIOD_MS
                    continue
                }
                // Backoff runs 2 s, 4 s, 8 s, 16 s, 30 s and then stays at 30 s while connects
                // fail. Any 200 response resets it to 1 s.
                backoff = if (didConnect) 1_000 else minOf(backoff * 2, 30_000)
                Thread.sleep(backoff)
            } catch (_: InterruptedException) {
                break
            } catch (e: Exception) {
                Log.w(TAG, "loop error", e)
                PaymentSpeaker.connectionStatus = "Error: ${e.message}"
                try { Thread.sleep(5_000) } catch (_: InterruptedException) { break }
            }
        }
        // An auth rejection ends the loop without destroying the service.
        releaseWakeLock()
    }

    /** Tell the server the owner's app is alive. Errors are ignored; the next ping
     *  tries again. */
    private fun pingAsOwner() {
        val base = Store.serverUrl(this, Role.OWNER) ?: return
        val token = Store.token(this, Role.OWNER) ?: return
        try {
            Http.call("POST", base + "/v1/owner/ping", token, null)
        } catch (e: Exception) {
        }
    }

    /** Open the stream once and read frames until it drops. True if it got a 200. */
    private fun streamOnce(): Boolean {
        val base = Store.serverUrl(this, Role.LISTENER)
        val token = Store.token(this, Role.LISTENER)
        if (base == null || token == null) {
            PaymentSpeaker.connectionStatus = "Not paired"
            return false
        }
        PaymentSpeaker.connectionStatus = "Connecting..."

        // openConnection does not connect. The request goes out when responseCode is read below.
        val c = (URL("$base/v1/stream").openConnection() as HttpURLConnection)
        conn = c
        var connected = false
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 45_000
            c.useCaches = false
            c.setRequestProperty("Authorization", "Bearer $token")
            c.setRequestProperty("Accept", "text/event-stream")
            // Ask for an uncompressed stream so frames arrive as they are written.
            c.setRequestProperty("Accept-Encoding", "identity")
            // Resume after the last event already handled.
            val lastSeq = Store.lastSeq(this)
            // A lastSeq of 0 means nothing has been handled yet, so no resume header is sent.
            if (lastSeq > 0L) {
                c.setRequestProperty("Last-Event-ID", lastSeq.toString())
            }
            val code = c.responseCode
            if (code == 401 || code == 403) {
                PaymentSpeaker.onAuthRejected(this, Role.LISTENER)
                // Clearing running stops every loop, the worker and access threads included, until
                // the service is started again.
                running = false
                return false
            }
            if (code != HttpURLConnection.HTTP_OK) {
                PaymentSpeaker.connectionStatus = "Server error ($code), retrying"
                return false
            }
            connected = true
            PaymentSpeaker.connectionStatus = "Connected"
            // Offset between the server's clock and ours, from the Date header.
            val serverNow = c.date
            // HttpURLConnection reports 0 when there is no Date header, and the offset then falls
            // back to 0.
            val offsetMs = if (serverNow > 0L) serverNow - System.currentTimeMillis() else 0L

            // If nothing arrives within FIRST_DATA_MS, mark the stream as blocked and drop
            // it, so listenLoop switches to polling.
            gotData = false
            watchdog = Thread({
                try {
                    Thread.sleep(FIRST_DATA_MS)
                    // The identity check keeps a watchdog left over from an earlier attempt from
                    // closing a newer connection, because conn is cleared or reassigned once that
                    // attempt ends.
                    if (!gotData && conn === c) {
                        streamBlocked = true
                        c.disconnect()
                    }
                } catch (_: InterruptedException) { }
            }).apply { isDaemon = true; start() }

            c.inputStream.bufferedReader().use { reader ->
                var eventType = "message"
                val data = StringBuilder()
                while (running) {
                    val line = reader.readLine() ?: break
                    // Any line counts as data, including ":" keepalive comment lines, so a server
                    // that only sends keepalives is not treated as blocked.
                    gotData = true
                    when {
                        line.isEmpty() -> {
                            // A blank line ends one frame.
                            if (eventType == "payment" && data.isNotEmpty()) {
                                handlePayment(data.toString(), offsetMs)
                            }
                            if (eventType == "test" && data.isNotEmpty()) {
                                handleTest(data.toString())
                            }
                            // The type resets after each frame, so a frame without "event:" is a
                            // plain message and is ignored.
                            eventType = "message"
                            data.setLength(0)
                        }
                        line.startsWith(":") -> { /* comment line */ }
                        // substring(6) drops "event:", and trim removes the optional leading
                        // space.
                        line.startsWith("event:") -> eventType = line.substring(6).trim()
                        // Several data lines in one frame are joined with no separator.
                        line.startsWith("data:") -> data.append(line.substring(5).trim())
                    }
                }
            }
            if (running) PaymentSpeaker.connectionStatus = "Reconnecting..."
        } catch (e: IOException) {
            // Server unreachable or the connection dropped; the outer loop retries.
            if (running) {
                PaymentSpeaker.connectionStatus = "Offline, retrying"
            }
        } finally {
            // Stops the watchdog so it cannot fire after this attempt has ended.
            watchdog?.interrupt()
            watchdog = null
            // Close the socket so a dead connection is not reused.
            try { c.disconnect() } catch (e: Exception) {}
            // Clearing conn lets onDestroy skip a closed socket and makes a late watchdog's
            // identity check fail.
            conn = null
        }
        return connected
    }

    /**
     * Volatile because the watchdog thread writes streamBlocked and the listener thread writes
     * gotData, each read by the other.
     */
    @Volatile private var streamBlocked = false
    @Volatile private var gotData = false

    /** Ask the server for events since the last seq and announce them. Used while
     *  the stream is blocked. */
    private fun pollOnce() {
        val base = Store.serverUrl(this, Role.LISTENER)
        val token = Store.token(this, Role.LISTENER)
        if (base == null || token == null) {
            PaymentSpeaker.connectionStatus = "Not paired"
            return
        }
        val since = Store.lastSeq(this)
        // The first poll with no stored seq sends no "since", so the server reports its head seq
        // (stored below) instead of replaying history.
        val query = if (!pollPrimed && since <= 0) "" else "?since=$since"
        val resp = try {
            Http.call("GET", "$base/v1/events$query", token, null)
        } catch (e: Exception) {
            PaymentSpeaker.connectionStatus = "Offline, retrying"
            return
        }
        if (resp.code == 401 || resp.code == 403) {
            PaymentSpeaker.onAuthRejected(this, Role.LISTENER)
            running = false
            return
        }
        val json = resp.json
        if (resp.code !in 200..299 || json == null) {
            PaymentSpeaker.connectionStatus = "Server error (${resp.code}), retrying"
            return
        }
        // First poll on a fresh install remembers where the server is without
        // speaking about stale history.
        if (!pollPrimed) {
            pollPrimed = true
            val head = json.optLong("seq", 0)
            // The head is adopted only if no stream or earlier event has set lastSeq, so a real
            // position is never overwritten.
            if (Store.lastSeq(this) == 0L && head > 0) Store.setLastSeq(this, head)
        }
        val serverNow = json.optLong("serverTime", 0)
        val offsetMs = if (serverNow > 0) serverNow - System.currentTimeMillis() else 0L
        val events = json.optJSONArray("events")
        if (events != null) {
            for (i in 0 until events.length()) {
                handlePayment(events.getJSONObject(i).toString(), offsetMs)
            }
        }
        json.optJSONObject("test")?.let { test ->
            val testId = test.optString("id")
            if (testId.isNotEmpty() && testId != lastTestId) {
                // A test without serverTs reads as 0 here and therefore counts as not recent.
                val recent = System.currentTimeMillis() - test.optLong("serverTs") < 20_000
                // lastTestId lives only in memory, so after a service restart the first test seen
                // is played only if it is recent.
                val firstSeen = lastTestId == null
                lastTestId = testId
                // The first test seen after start is only played if it is recent.
                if (!firstSeen || recent) {
                    handleTest(test.toString())
                }
            }
        }
        PaymentSpeaker.connectionStatus = "Connected (checking every 3 s)"
    }

    /** Handles a test event: show a notification, chime and announce it, and record
     *  when it played. */
    private fun handleTest(data: String) {
        val obj = try { JSONObject(data) } catch (e: Exception) { return }
        // Tests are only played while access is allowed.
        if (!Access.allowed(this)) return
        val amount = obj.optString("amount", "100")
        val notifyTicket = PaymentNotifier.show(this, amount, "", testing = true)
        if (Store.speakerOn(this)) {
            PaymentNotifier.chimeThenWait(notifyTicket)
            Speaker.announceTest(this, amount)
        }
        PaymentSpeaker.lastTestAlertMs = System.currentTimeMillis()
    }

    /**
     * Handles a payment from the stream or from a poll. Events at or below the last
     * seen seq are dropped; events older than PaymentSpeaker.config.maxEventAgeMs are
     * recorded but not announced.
     */
    private fun handlePayment(data: String, offsetMs: Long) {
        val obj = try { JSONObject(data) } catch (e: Exception) { return }
        val seq = obj.optLong("seq", 0)
        val myLast = Store.lastSeq(this)
        // Skip events already handled.
        if (seq in 1..myLast) return
        // The seq is stored before the amount and access checks, so an event rejected below is
        // still counted as seen and is not delivered again.
        if (seq > 0) Store.setLastSeq(this, seq)
        val amount = obj.optString("amount", "")
        if (amount.isEmpty()) return

        if (!Access.associateAllowed(this)) return

        val sender = obj.optString("sender", "")
        // Falls back to a generic label when the other shop's name is unknown.
        val groupName = Store.groupName(this, Role.LISTENER) ?: "Associate"
        val label = when (Store.role(this)) {
            Role.LISTENER -> sender
            else ->
                // Name the other shop, then the sender if there is one.
                listOfNotNull(groupName, sender.ifBlank { null })
                    .joinToString(" · ")
        }

        // Convert the server timestamp to our clock using the measured offset.
        val serverTs = obj.optLong("serverTs", 0)
        // Example: the server clock runs 5_000 ms ahead, so offsetMs is 5_000, and a serverTs of
        // 1_000_005_000 becomes 1_000_000_000 on our clock. Events without serverTs fall back to
        // "ts" and are never skipped for age.
        val eventTime = if (serverTs > 0) serverTs - offsetMs
        else obj.optLong("ts", System.currentTimeMillis())
        // Records the event as late and heard, with no notification or sound.
        if (serverTs > 0
            && System.currentTimeMillis() - eventTime > PaymentSpeaker.config.maxEventAgeMs
        ) {
            // Too old to announce: record it as already heard without notifying.
            Pipeline.recordPayment(this, amount, sender, "server", eventTime, late = true,
                shop = groupName, asAssociate = true,
                sent = obj.optBoolean("out", false))
            return
        }
        val isOut = obj.optBoolean("out", false)
        val notifyTicket =
            PaymentNotifier.show(this, amount, label, sent = isOut)
        Pipeline.recordPayment(this, amount, sender, "server", eventTime,
            shop = groupName, asAssociate = true,
            sent = isOut)
        if (Store.speakerOn(this)) {
            PaymentNotifier.chimeThenWait(notifyTicket)
            if (isOut) Speaker.announceSent(this, amount) else Speaker.announce(this, amount)
        }
        // The dispatched event carries the raw "ts", not the offset-corrected eventTime.
        PaymentSpeaker.dispatch(PaymentEvent("server", sender, amount,
            "", obj.optLong("ts", System.currentTimeMillis())))
    }

    // ---- Foreground service plumbing ------------------------------------------------------------

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Remove the channel used by older versions.
            nm.deleteNotificationChannel("payment_speaker_service")
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Wola Wola is listening",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                // The channel is silent so the ongoing notification never alerts. Payment sounds
                // come from PaymentNotifier.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        // Says what is running and that the phone will resume it after a reboot.
        val counterpart = when (Store.role(this)) {
            Role.LISTENER -> "Listening for payments. Starts again by itself after a restart."
            Role.OWNER -> if (Store.listening(this)) {
                val other = Store.groupName(this, Role.LISTENER)
                "Sharing this shop's payments and hearing ${other ?: "the other shop"}. " +
                    "Starts again after a restart."
            } else {
                "Reading payments and sharing them. Starts again by itself after a restart."
            }
            else -> "Reading payments. Starts again by itself after a restart."
        }
        NotificationIcon.apply(this, b, android.R.drawable.stat_notify_sync)
        b.setContentTitle(PaymentSpeaker.config.serviceNotificationTitle)
            .setContentText(counterpart)
            .setOngoing(true)
        // A launch intent can be null, and then the notification has no tap action.
        packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
            b.setContentIntent(
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        return b.build()
    }

    private fun startAsForeground() {
        val n = buildNotification()
        // From API 34 on, startForeground must be given a foreground service type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun acquireWakeLock() {
        val wakeLock = this.wakeLock ?: run {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PaymentSpeaker:stream")
                .apply { setReferenceCounted(false) }.also { this.wakeLock = it }
        }
        // The lock is not reference-counted and is acquired without a timeout, so it stays held
        // until releaseWakeLock, no matter how many passes call this.
        if (!wakeLock.isHeld) wakeLock.acquire()
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) {
        }
        wakeLock = null
    }
}
