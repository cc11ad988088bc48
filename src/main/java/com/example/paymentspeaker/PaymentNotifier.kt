package com.example.paymentspeaker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import java.util.concurrent.atomic.AtomicInteger

/**
 * One silent notification per payment, and the chime played before the amount is spoken.
 */
object PaymentNotifier {

    private const val CHANNEL_ID = "payments"
    private const val CHIME_MS = 300

    // Starts above the service's own notification id.
    private val nextId = AtomicInteger(5000)

    /**
     * Posts the notification for [amount] with [label] as its text. Returns its id as the ticket
     * for [chimeThenWait], or 0 when payment notifications are off.
     */
    fun show(
        ctx: Context, amount: String, label: String,
        asAssociate: Boolean = false, sent: Boolean = false, testing: Boolean = false,
    ): Int {
        if (!PaymentSpeaker.config.paymentNotifications) return 0
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel has no sound: the chime plays instead, right before the speech.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Payments", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { setSound(null, null) }
        )
        val b = Notification.Builder(ctx, CHANNEL_ID)
        NotificationIcon.apply(ctx, b, android.R.drawable.stat_notify_chat)
        val title = when {
            testing -> "Test alert: Rs $amount"
            sent -> "Rs $amount sent"
            else -> "Rs $amount received"
        }
        b.setContentTitle(title).setContentText(label).setAutoCancel(true)
        if (asAssociate) b.setSubText("Paired shop")
        val id = nextId.incrementAndGet()
        nm.notify(id, b.build())
        return id
    }

    /** Plays a short chime and returns once it has played. Ticket 0 (no notification) plays nothing. */
    fun chimeThenWait(ticket: Int) {
        if (ticket == 0) return
        var tone: ToneGenerator? = null
        try {
            tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, CHIME_MS)
            Thread.sleep(CHIME_MS.toLong())
        } catch (_: Exception) {
            // No audio or interrupted: the amount is spoken without the chime.
        } finally {
            tone?.release()
        }
    }
}
