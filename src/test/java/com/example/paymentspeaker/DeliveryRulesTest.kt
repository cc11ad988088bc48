package com.example.paymentspeaker

import com.example.paymentspeaker.Net.devices
import com.example.paymentspeaker.Net.event
import com.example.paymentspeaker.Net.ownShop
import com.example.paymentspeaker.Net.ownerPays
import com.example.paymentspeaker.Net.pairHere
import com.example.paymentspeaker.Net.serverAmounts
import com.example.paymentspeaker.Net.withService
import com.example.paymentspeaker.TestSupport.allow
import com.example.paymentspeaker.TestSupport.app
import com.example.paymentspeaker.TestSupport.server
import com.example.paymentspeaker.TestSupport.spoken
import com.example.paymentspeaker.TestSupport.waitUntil
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The delivery rules under sharing and hearing: the Outbox's keep/drop/retry and the stream's resume.
 * Poll fallback is not tested: the stand-in writes ": ok" at once, so a stream never stays silent
 * for FIRST_DATA_MS (10 s) and the listener never switches to polling.
 */
@RunWith(RobolectricTestRunner::class)
class DeliveryRulesTest {
    @Before
    fun setUp() = Speaker.shutdown()

    private fun ownerSession(url: String, token: String) =
        Store.saveSession(app, Role.OWNER, url, token, null, PaymentSpeaker.groupName(app, Role.OWNER))

    @Test
    fun outboxDropsPoisonAndStaleEventsKeepsThemOfflineAndForgetsRejectedOwner() {
        ownShop()
        pairHere()
        val token = Store.token(app, Role.OWNER)!!
        Outbox.add(app, event("111").apply { remove("eventId") }) // the stand-in answers 400
        Outbox.add(app, event("222", System.currentTimeMillis() - 25 * 3_600_000L))
        Outbox.add(app, event("333"))
        Outbox.flush(app)
        assertEquals(0, PaymentSpeaker.pendingUploads(app))
        assertEquals(listOf("333"), serverAmounts())

        val closedPort = ServerSocket(0).use { it.localPort }
        ownerSession("https://127.0.0.1:$closedPort", token)
        Outbox.add(app, event("444"))
        Outbox.flush(app)
        assertEquals(1, PaymentSpeaker.pendingUploads(app))

        ownerSession(server.url, "revoked-token")
        Outbox.add(app, event("555"))
        Outbox.flush(app)
        assertFalse(PaymentSpeaker.isSetUp(app, Role.OWNER))
        assertEquals(listOf("333"), serverAmounts())
    }

    @Test
    fun streamResumesAfterLastHandledSeqWithoutRepeats() {
        allow()
        ownShop()
        pairHere()
        withService {
            waitUntil { devices().single().online }
            ownerPays("101")
            waitUntil { "Rupees 101 received" in spoken() }
        }
        ownerPays("202")
        ownerPays("303")
        withService {
            waitUntil { "Rupees 303 received" in spoken() }
        }
        assertEquals(listOf("Rupees 101 received", "Rupees 202 received", "Rupees 303 received"), spoken())
        assertEquals(listOf("303", "202", "101"), PaymentSpeaker.recentPayments(app).map { it.amount })
        assertEquals(3L, PaymentSpeaker.lastEventNumber(app))
    }
}
