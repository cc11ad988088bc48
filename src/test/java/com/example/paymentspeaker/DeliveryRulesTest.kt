/*
 * Robolectric tests for how payments move between owner and listener. They cover the Outbox's
 * handling of invalid, old and unsent events, the listener stream resuming from the last handled
 * event number, and the switch to polling when a stream sends nothing. Speaker.shutdown runs
 * before each test. Sessions are rewritten with Store.saveSession to point one role at another
 * address or token while the rest of the setup stays.
 */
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
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The delivery rules under sharing and hearing: the Outbox's keep/drop/retry, the stream's resume
 * and the fallback to polling when a stream stays silent.
 */
@RunWith(RobolectricTestRunner::class)
class DeliveryRulesTest {
    @Before
    fun setUp() = Speaker.shutdown()

    /**
     * Keeps the owner's group name, so only the address and token change.
     */
    private fun ownerSession(url: String, token: String) =
        Store.saveSession(app, Role.OWNER, url, token, null, PaymentSpeaker.groupName(app, Role.OWNER))

    @Test
    fun outboxDropsPoisonAndStaleEventsKeepsThemOfflineAndForgetsRejectedOwner() {
        ownShop()
        pairHere()
        val token = Store.token(app, Role.OWNER)!!
        Outbox.add(app, event("111").apply { remove("eventId") }) // the stand-in answers 400
        // 25 * 3_600_000 is 90,000,000 ms, so this event is 25 hours old. The flush drops it along
        // with the rejected one, so only 333 is stored and nothing stays pending.
        Outbox.add(app, event("222", System.currentTimeMillis() - 25 * 3_600_000L))
        Outbox.add(app, event("333"))
        Outbox.flush(app)
        assertEquals(0, PaymentSpeaker.pendingUploads(app))
        assertEquals(listOf("333"), serverAmounts())

        // Opening and closing a ServerSocket yields a local port that nothing listens on. The
        // flush cannot connect, so 444 stays queued.
        val closedPort = ServerSocket(0).use { it.localPort }
        ownerSession("https://127.0.0.1:$closedPort", token)
        Outbox.add(app, event("444"))
        Outbox.flush(app)
        assertEquals(1, PaymentSpeaker.pendingUploads(app))

        // A token the server rejects makes the flush forget the owner setup, and 555 never reaches
        // the server.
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
        // The first service run hears 101. Then 202 and 303 are shared while no service runs, so
        // the second run must fetch them starting after the last handled event.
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
        // Each amount is spoken exactly once and in order. Recent payments are listed newest
        // first, and the last event number is 3 after three events.
        assertEquals(listOf("Rupees 101 received", "Rupees 202 received", "Rupees 303 received"), spoken())
        assertEquals(listOf("303", "202", "101"), PaymentSpeaker.recentPayments(app).map { it.amount })
        assertEquals(3L, PaymentSpeaker.lastEventNumber(app))
    }

    @Test
    fun silentStreamFallsBackToPolling() {
        allow()
        ownShop()
        pairHere()
        // A server whose stream answers 200, stays silent past FIRST_DATA_MS and then ends (the JVM
        // host's disconnect() doesn't wake a blocked read); its /v1/events is the stand-in's.
        val pool = Executors.newCachedThreadPool()
        // Binding to loopback on port 0 lets the system pick a free port. The cached pool gives
        // each exchange its own thread, so the sleeping stream handler does not hold up
        // /v1/events.
        val silent = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = pool
            createContext("/v1/stream") { it.sendResponseHeaders(200, 0); Thread.sleep(11_000); it.close() }
            createContext("/v1/events") { ex ->
                val r = Http.call("GET", server.url + ex.requestURI, ex.requestHeaders.getFirst("Authorization").removePrefix("Bearer "), null)
                val body = r.json.toString().toByteArray()
                ex.sendResponseHeaders(r.code, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Only the listener session is redirected. The owner still posts to the test server,
            // and the forwarding /v1/events returns those events.
            Store.saveSession(app, Role.LISTENER, "http://127.0.0.1:${silent.address.port}", Store.token(app, Role.LISTENER)!!,
                Store.deviceId(app, Role.LISTENER), "Shop")
            withService {
                // Twenty seconds leaves room for the silent stream to time out before the status
                // reports polling every 3 s.
                waitUntil(20_000) { PaymentSpeaker.connectionStatus == "Connected (checking every 3 s)" }
                ownerPays("404")
                waitUntil { "Rupees 404 received" in spoken() }
            }
        } finally {
            // Stopping with no delay and shutting down the pool end the sleeping handler even when
            // the test fails.
            silent.stop(0)
            pool.shutdownNow()
        }
    }
}
