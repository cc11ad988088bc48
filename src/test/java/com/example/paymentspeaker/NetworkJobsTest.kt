/*
 * Net's helpers and the tests after them run the PaymentSpeaker library end to end against a local
 * test server under Robolectric. One phone acts both as shop owner and as listener of its own
 * shop. A typical test creates a shop and pairs this phone. It then runs SpeakerService inside
 * withService while waitUntil polls for spoken text, device state or queue size. Net.get fails on
 * any error, while TestSupport.await returns the value and error pair for checks on refusal
 * messages.
 */
package com.example.paymentspeaker

import com.example.paymentspeaker.TestSupport.ADMIN_KEY
import com.example.paymentspeaker.TestSupport.allow
import com.example.paymentspeaker.TestSupport.app
import com.example.paymentspeaker.TestSupport.await
import com.example.paymentspeaker.TestSupport.server
import com.example.paymentspeaker.TestSupport.spoken
import com.example.paymentspeaker.TestSupport.waitUntil
import com.example.paymentspeaker.Net.devices
import com.example.paymentspeaker.Net.event
import com.example.paymentspeaker.Net.get
import com.example.paymentspeaker.Net.ownShop
import com.example.paymentspeaker.Net.ownerPays
import com.example.paymentspeaker.Net.pairHere
import com.example.paymentspeaker.Net.serverAmounts
import com.example.paymentspeaker.Net.withService
import com.example.paymentspeaker.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

/** Network helpers shared by the stand-in tests. */
internal object Net {
    /** A library call that must succeed; its value. */
    fun <T> get(call: (ApiCallback<T>) -> Unit): T = await(call).let { (v, e) -> assertNull(e, e); v!! }

    /** A new shop on the stand-in with this phone as its owner; its name. */
    fun ownShop(name: String = "Shop ${System.nanoTime()}"): String =
        get { PaymentSpeaker.createOwnerAccount(app, server.url, name, null, it) }

    /** Pairs this same phone as a listener of its own shop; the device id. */
    fun pairHere(): String {
        // The owner role creates a pairing code, and the listener role on the same phone redeems
        // it right away under the name Till.
        val code = get<PairingCode> { PaymentSpeaker.createPairingCode(app, it) }.code
        get<String> { PaymentSpeaker.pairAsListener(app, server.url, code, "Till", it) }
        // Pairing stores the listener device id, so it is expected to be present here.
        return Store.deviceId(app, Role.LISTENER)!!
    }

    /**
     * The eventId combines the amount with nanoTime, so repeated amounts stay distinct. ts
     * defaults to now, and tests pass an older time to age an event.
     */
    fun event(amount: String, ts: Long = System.currentTimeMillis()) =
        JSONObject().put("eventId", "e$amount-${System.nanoTime()}").put("amount", amount).put("sender", "Ram").put("ts", ts)

    /** The owner shares a payment through its Outbox until the stand-in has it. */
    fun ownerPays(amount: String) {
        Outbox.add(app, event(amount))
        // Flushing inside the wait keeps retrying until the queue size reaches zero.
        waitUntil { Outbox.flush(app); Outbox.size(app) == 0 }
    }

    /** The amounts the stand-in stored for the shop this phone listens to. */
    fun serverAmounts(): List<String> {
        // Reads from event 0 with the listener token, so every event the shop has stored is
        // included, in the order the server returns them.
        val evs = Http.ok(Http.call("GET", "${server.url}/v1/events?since=0", Store.token(app, Role.LISTENER), null)).getJSONArray("events")
        return (0 until evs.length()).map { evs.getJSONObject(it).getString("amount") }
    }

    fun devices() = get<List<DeviceInfo>> { PaymentSpeaker.listDevices(app, it) }

    /**
     * Returns the value and error pair, so tests can check admin refusals as well as successes.
     */
    fun admin(method: String, path: String, body: JSONObject? = null) =
        await<JSONObject> { PaymentSpeaker.adminRequest(app, ADMIN_KEY, method, path, body, it) }

    /** Runs [block] while Robolectric's host runs the SpeakerService. */
    fun withService(block: () -> Unit) {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        val service = Robolectric.buildService(SpeakerService::class.java).create().startCommand(0, 1)
        try { block() } finally {
            // On the JVM host, onDestroy's disconnect() waits for an open stream's next frame
            // (else the 15 s ping): the owner sends one, which the stopping service ignores.
            Store.token(app, Role.OWNER)?.let { t ->
                Bg.pool.execute { Thread.sleep(300); runCatching { Http.call("POST", "${server.url}/v1/test-alert", t, null) } }
            }
            service.destroy()
        }
    }
}

/** Owner and listener jobs against the server stand-in: sharing, hearing, shops, restore, server address. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    @Before
    fun setUp() = Speaker.shutdown()

    @Test
    fun ownerSharingUploadsQueuedPaymentAndPingMarksOwnerOnline() {
        ownShop()
        pairHere()
        // The listener role is turned off, so the service only does the owner's sharing.
        PaymentSpeaker.turnOff(app, Role.LISTENER)
        Outbox.add(app, event("640"))
        withService {
            waitUntil { PaymentSpeaker.pendingUploads(app) == 0 }
            // While the service runs, the owner is reported online.
            assertTrue(get<OwnerStatus> { PaymentSpeaker.ownerStatus(app, it) }.online)
        }
        assertEquals(listOf("640"), serverAmounts())
    }

    @Test
    fun listenerHearsPaymentAndTestAlertAndForgetsSetupOn401() {
        allow()
        val shop = ownShop()
        val id = pairHere()
        withService {
            waitUntil { devices().single().online }
            ownerPays("750")
            waitUntil { "Rupees 750 received" in spoken() }
            val row = PaymentSpeaker.recentPayments(app).single()
            // The stored row records the amount, the sender, server as its source, the shop name,
            // and true for asAssociate.
            assertEquals(listOf("750", "Ram", "server", shop, true), listOf(row.amount, row.sender, row.source, row.shop, row.asAssociate))

            get<TestAlertResult> { PaymentSpeaker.sendTestAlert(app, it) }
            // The test alert is spoken as Rupees 100 with a Test alert prefix.
            waitUntil { "Test alert. Rupees 100 received" in spoken() }

            // The owner removes the device: the stream ends, the reconnect gets 401.
            get<Boolean> { PaymentSpeaker.removeDevice(app, id, it) }
            waitUntil { !PaymentSpeaker.isSetUp(app, Role.LISTENER) }
            // Losing the listener setup also releases the wake lock, while the owner role remains
            // set up.
            waitUntil { !ShadowPowerManager.getLatestWakeLock().isHeld }
            assertEquals(Role.OWNER, PaymentSpeaker.role(app))
            assertFalse(PaymentSpeaker.isListening(app))
        }
    }

    @Test
    fun forgettingTheListenerOfAnOwnerReleasesTheWakeLock() {
        ownShop()
        pairHere()
        withService {
            waitUntil { devices().single().online }
            // The wake lock is held while the paired listener is online. Forgetting only the
            // listener role must release it while the service is still running.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
            PaymentSpeaker.forget(app, Role.LISTENER)
            waitUntil { !ShadowPowerManager.getLatestWakeLock().isHeld }
        }
    }

    @Test
    fun shopPairingCodeAndDeviceManagement() {
        val shop = ownShop()
        val code = get<PairingCode> { PaymentSpeaker.createPairingCode(app, it) }
        // The code carries an expiry in the future. Once redeemed, it cannot be used again, so a
        // second pairing with it fails.
        assertTrue(code.expiresAtMs > System.currentTimeMillis())
        assertEquals(shop, get<String> { PaymentSpeaker.pairAsListener(app, server.url, code.code, "Till 1", it) })
        assertEquals(shop, PaymentSpeaker.groupName(app, Role.LISTENER))
        assertEquals("Unknown pairing code", await<String> { PaymentSpeaker.pairAsListener(app, server.url, code.code, "Till 9", it) }.second)

        // The new device starts offline because no service runs in this test.
        val id = devices().single().also { assertEquals("Till 1" to false, it.name to it.online) }.id
        // Renaming trims the surrounding spaces and returns the stored name.
        assertEquals("Till 2", get<String> { PaymentSpeaker.renameDevice(app, id, " Till 2 ", it) })
        assertTrue(get<Boolean> { PaymentSpeaker.setDeviceShareSent(app, id, true, it) })
        assertEquals(listOf("Till 2" to true), devices().map { it.name to it.shareSent })
        // With no service running, the owner status is offline with null as its second field, and
        // the test alert yields TestAlertResult(0, 1) for the single device.
        assertEquals(OwnerStatus(false, null), get<OwnerStatus> { PaymentSpeaker.ownerStatus(app, it) })
        assertEquals(TestAlertResult(0, 1), get<TestAlertResult> { PaymentSpeaker.sendTestAlert(app, it) })
        assertTrue(get<Boolean> { PaymentSpeaker.removeDevice(app, id, it) })
        assertEquals(emptyList<DeviceInfo>(), devices())
    }

    @Test
    fun findAndRestoreShopsAndAccount() {
        val shop = ownShop()
        // The payment is shared before the owner setup is forgotten, so restoring must bring it
        // back from the server.
        ownerPays("480")
        pairHere()
        PaymentSpeaker.forget(app, Role.OWNER)

        // findMyShops finds the shop with no owner setup on the phone and reports one associate,
        // the listener paired above.
        val found = get<List<MyShop>> { PaymentSpeaker.findMyShops(app, server.url, it) }.single()
        assertEquals(shop to 1, found.name to found.associates)
        assertEquals(shop, get<String> { PaymentSpeaker.restoreShop(app, server.url, found.groupId, it) })
        assertTrue(PaymentSpeaker.isSetUp(app, Role.OWNER))
        val row = PaymentSpeaker.recentPayments(app).single()
        assertEquals(listOf("480", "server", shop), listOf(row.amount, row.source, row.shop))

        // With a single shop, restoreAccount names it as the owner shop with no choices. After a
        // second shop exists, both appear as choices and none is picked.
        assertEquals(RestoreResult(shop, emptyList(), shop), get<RestoreResult> { PaymentSpeaker.restoreAccount(app, server.url, it) })
        val second = ownShop()
        val many = get<RestoreResult> { PaymentSpeaker.restoreAccount(app, server.url, it) }
        assertEquals(setOf(shop, second), many.ownerChoices.map { it.name }.toSet())
        assertNull(many.ownerShop)
    }

    @Test
    fun serverAddressCheckOverrideAndSignupKey() {
        // The https address passes. The plain http form is refused, and so is a route whose 200
        // reply does not name the service.
        assertTrue(get<Boolean> { PaymentSpeaker.checkServer(server.url, it) })
        assertEquals("The server address must start with https:// (plain http is not allowed)",
            await<Boolean> { PaymentSpeaker.checkServer(server.url.replace("https", "http"), it) }.second)
        // A payment-speaker route that answers 200 without naming the service.
        assertEquals("That address is not a Payment Speaker server",
            await<Boolean> { PaymentSpeaker.checkServer("${server.url}/v1/announcements?x=", it) }.second)

        PaymentSpeaker.setServerUrlOverride(app, " ${server.url.removePrefix("https://")}/ ")
        assertEquals(server.url, PaymentSpeaker.defaultServerUrl(app))
        // A blank override clears it.
        PaymentSpeaker.setServerUrlOverride(app, " ")
        assertNull(PaymentSpeaker.serverUrlOverride(app))

        // A second server is started with key as its third argument, which the checks below show
        // acts as the signup key. Trust moves to it, and the finally block moves trust back to the
        // main server.
        val keyed = StubServer(0, ADMIN_KEY, "key").start()
        try {
            keyed.trustIt()
            val create = { await<String> { PaymentSpeaker.createOwnerAccount(app, keyed.url, "Keyed", PaymentSpeaker.signupKey(app), it) } }
            assertEquals("Wrong signup key", create().second)
            // The signup key override is trimmed, so " key " matches.
            PaymentSpeaker.setSignupKeyOverride(app, " key ")
            assertEquals("Keyed" to null, create())
            // A successful signup stores the keyed server as the owner's address.
            assertEquals(keyed.url, PaymentSpeaker.serverUrl(app, Role.OWNER))
        } finally {
            keyed.stop()
            server.trustIt()
        }
    }
}
