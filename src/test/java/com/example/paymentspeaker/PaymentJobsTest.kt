/*
 * Drives whole payment flows under Robolectric, from an SMS broadcast or a posted notification
 * through to their results: the row in recent payments, the posted notification, the speech
 * engine's spoken list and the listener events. setUp stops the speaker and installs a listener
 * that collects every PaymentEvent into `events`. Handling finishes off the test thread, so each
 * check first waits on `events` or `spoken()`. Each test calls `allow()` before any payment,
 * because without an active access verdict nothing is recorded.
 */
package com.example.paymentspeaker

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.UserHandle
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import com.example.paymentspeaker.TestSupport.allow
import com.example.paymentspeaker.TestSupport.app
import com.example.paymentspeaker.TestSupport.spoken
import com.example.paymentspeaker.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Payments read on this phone: SMS, payment-app notifications, sent payments, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    private val events = mutableListOf<PaymentEvent>()

    @Before
    fun setUp() {
        // Each test then starts from a stopped speaker rather than one left running by an earlier
        // test.
        Speaker.shutdown()
        PaymentSpeaker.setListener { events += it }
    }

    @After
    fun tearDown() = PaymentSpeaker.setListener(null)

    @Test
    fun smsPaymentOnStandalonePhoneIsRecordedNotifiedSpokenAndDispatched() {
        allow()
        PaymentSpeaker.useStandaloneMode(app)
        PaymentSpeaker.addSender(app, "Bank", "9812345678")
        // The sender "+9779812345678" matches the configured "9812345678" because the country
        // prefix is dropped when numbers are matched.
        app.sendBroadcast(sms("+9779812345678", "Rs 1,500 credited to your account"))
        waitUntil { events.isNotEmpty() && spoken().isNotEmpty() }

        val row = PaymentSpeaker.recentPayments(app).single()
        // In standalone mode the shop is recorded as "This phone".
        assertEquals(listOf("1500", "Bank", "sms", "This phone"), listOf(row.amount, row.sender, row.source, row.shop))
        // The notification title uses "Rs", while the spoken sentence says "Rupees".
        assertEquals("Rs 1500 received", notificationTitles().single())
        assertEquals(listOf("Rupees 1500 received"), spoken())
        assertEquals("1500", events.single().amount)

        // A sender that is not configured is not recorded. It is only noted among recently seen
        // senders with its last amount, so the payment count stays at 1.
        app.sendBroadcast(sms("9800000001", "Rs 700 credited to your account"))
        waitUntil { PaymentSpeaker.recentlySeenSenders(app).isNotEmpty() }
        assertEquals("700", PaymentSpeaker.recentlySeenSenders(app).single().lastAmount)
        assertEquals(1, PaymentSpeaker.recentPayments(app).size)
    }

    @Test
    fun allowlistedAppPaymentIsHandledAndOtherAppsAreNoted() {
        allow()
        PaymentSpeaker.useStandaloneMode(app)
        PaymentSpeaker.addPaymentApp(app, "Wallet", "com.wallet")
        val service = Robolectric.buildService(PaymentNotificationService::class.java).create().get()
        service.onNotificationPosted(posted("com.wallet", "Payment", "Rs 2,345 received from Ram"))
        waitUntil { events.isNotEmpty() && spoken().isNotEmpty() }
        val row = PaymentSpeaker.recentPayments(app).single()
        // For an app payment the sender is the app's display name, not the package.
        assertEquals(listOf("2345", "Wallet", "app"), listOf(row.amount, row.sender, row.source))
        assertEquals(listOf("Rupees 2345 received"), spoken())
        assertEquals(listOf("Rs 2345 received"), notificationTitles())

        // A package that is not on the list is only noted with its amount and is never recorded.
        service.onNotificationPosted(posted("com.other", "Other", "Rs 45 received"))
        waitUntil { PaymentSpeaker.recentlySeenApps(app).isNotEmpty() }
        assertEquals("com.other" to "45", PaymentSpeaker.recentlySeenApps(app).single().let { it.packageName to it.lastAmount })
        assertEquals(1, PaymentSpeaker.recentPayments(app).size)
    }

    @Test
    fun sentPaymentFollowsSpeakWhat() {
        allow()
        PaymentSpeaker.useStandaloneMode(app)
        val service = Robolectric.buildService(PaymentNotificationService::class.java).create().get()
        PaymentSpeaker.addPaymentApp(app, "Wallet", "com.wallet")
        // By default a sent payment is recorded with its sent flag set but is not spoken.
        service.onNotificationPosted(posted("com.wallet", "Sent", "Rs 612 sent to Hari"))
        waitUntil { events.size == 1 }
        assertTrue(PaymentSpeaker.recentPayments(app).single().sent)
        assertEquals(emptyList<String>(), spoken())

        PaymentSpeaker.setSpeakWhat(app, "both")
        service.onNotificationPosted(posted("com.wallet", "Sent", "Rs 613 sent to Hari"))
        waitUntil { spoken().isNotEmpty() }
        assertEquals(listOf("Rupees 613 paid"), spoken())

        // Speaking only sent payments still records a received one, without speaking it.
        PaymentSpeaker.setSpeakWhat(app, "sent")
        service.onNotificationPosted(posted("com.wallet", "In", "Rs 614 received"))
        waitUntil { events.size == 3 }
        // The word "debited" marks a payment as sent.
        service.onNotificationPosted(posted("com.wallet", "Out", "Rs 615 debited"))
        waitUntil { events.size == 4 }
        // Recent payments are listed newest first, and every one of them is recorded whatever
        // speakWhat says.
        assertEquals(listOf("615", "614", "613", "612"), PaymentSpeaker.recentPayments(app).map { it.amount })
        assertEquals(listOf("Rupees 613 paid", "Rupees 615 paid"), spoken())
    }

    @Test
    fun ownerHistoryAndPendingUploads() {
        allow()
        // An owner whose server can't be reached keeps the payment queued.
        Store.saveSession(app, Role.OWNER, "https://127.0.0.1:1", "token", null, "Tea shop")
        // With an empty name, the recorded sender is the number itself.
        PaymentSpeaker.addSender(app, "", "9800011111")
        app.sendBroadcast(sms("9800011111", "Rs 321 deposited"))
        waitUntil { events.isNotEmpty() }
        // For an owner, the shop comes from the shop name saved with the session.
        assertEquals("Tea shop" to "9800011111", PaymentSpeaker.recentPayments(app).single().let { it.shop to it.sender })
        assertEquals(1, PaymentSpeaker.pendingUploads(app))
        // Clearing history empties the payment list but leaves the upload queue as it was.
        PaymentSpeaker.clearHistory(app)
        assertEquals(emptyList<PaymentRecord>(), PaymentSpeaker.recentPayments(app))
        assertEquals(1, PaymentSpeaker.pendingUploads(app))
    }

    @Test
    fun duplicateRulesAndRoleGate() {
        allow()
        PaymentSpeaker.useStandaloneMode(app)
        handle("sms", "9811111111", "Rs 777 credited")
        // An identical SMS repeated is recorded only once.
        handle("sms", "9811111111", "Rs 777 credited")
        // The same amount by push right after the SMS is the same payment; another amount is not.
        handle("app", "Wallet", "Rs 777 received")
        handle("app", "Wallet", "Rs 778 received")
        assertEquals(listOf("778", "777"), PaymentSpeaker.recentPayments(app).map { it.amount })

        // Without access, or on a listener phone, nothing is recorded.
        Store.setAccessJson(app, "{\"state\":\"expired\"}")
        handle("sms", "9811111111", "Rs 779 credited")
        allow()
        // Saving the listener session and activating that role makes this phone a listener, and a
        // listener records nothing.
        Store.saveSession(app, Role.LISTENER, "https://127.0.0.1:1", "t", "d", "Shop")
        PaymentSpeaker.activate(app, Role.LISTENER)
        handle("sms", "9811111111", "Rs 780 credited")
        // Only 777 and 778 remain, which shows that neither the expired access nor the listener
        // role recorded a payment.
        assertEquals(2, PaymentSpeaker.recentPayments(app).size)
    }

    /**
     * Calls the pipeline directly with a fixed timestamp of 1, skipping the broadcast and the
     * notification service, and waits for its completion callback so calls finish in order.
     */
    private fun handle(source: String, sender: String, text: String) {
        var done = false
        Pipeline.handleText(app, source, sender, text, 1L) { done = true }
        waitUntil { done }
    }

    /**
     * Reads every posted notification from Robolectric's NotificationManager shadow and keeps only
     * the titles that start with "Rs" or "Test", so other notifications are left out.
     */
    private fun notificationTitles() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { it.extras.getString("android.title") }
            .filter { it?.startsWith("Rs") == true || it?.startsWith("Test") == true }

    companion object {
        /**
         * Wraps a notification built with the given title and text as if the package had posted it
         * now, with id 1.
         */
        fun posted(pkg: String, title: String, text: String) = StatusBarNotification(
            pkg, pkg, 1, null, 0, 0,
            Notification.Builder(TestSupport.app, "c").setContentTitle(title).setContentText(text).build(),
            UserHandle.getUserHandleForUid(0), null, System.currentTimeMillis(),
        )

        /** An SMS_RECEIVED broadcast carrying one SMS-DELIVER PDU (UCS-2 text). */
        fun sms(from: String, body: String): Intent {
            // The "+" is dropped from the address digits, but it still decides the type byte
            // written below.
            val digits = from.filter { it.isDigit() }
            // An odd digit count is padded with an F nibble, so the pairs come out even.
            val padded = if (digits.length % 2 == 1) digits + "F" else digits
            // Each digit pair is swapped: "9812345678" becomes "8921436587", and "+9779812345678"
            // ends in "F8" after padding.
            val addr = padded.chunked(2).joinToString("") { it.reversed() }
            // In UTF-16BE every character here takes two bytes, so the length byte written below
            // counts octets.
            val text = body.toByteArray(Charsets.UTF_16BE)
            // The address length byte counts digits and not octets, for example 0D for the 13
            // digits of "+9779812345678".
            val hex = "00" + "04" + "%02X".format(digits.length) + (if (from.startsWith("+")) "91" else "81") + addr +
                "00" + "08" + "62211501000000" + "%02X".format(text.size) + text.joinToString("") { "%02X".format(it) }
            // Each pair of hex characters becomes one byte of the PDU.
            val pdu = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // The "pdus" extra holds an array of one raw PDU, and "format" names the 3GPP
            // encoding, matching what an incoming SMS broadcast carries.
            return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
        }
    }
}
