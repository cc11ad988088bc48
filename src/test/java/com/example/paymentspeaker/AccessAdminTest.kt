/*
 * Robolectric tests that drive the PaymentSpeaker library against a local test server. They cover
 * announcements and the update check, the access verdict and payment requests, admin settings, QR
 * images, user actions and announcement editing. Admin calls go through Net.admin with the test
 * admin key and must return no error. User calls go through Net.get, which also requires success,
 * or through TestSupport.await, which returns a value and error pair so refusal texts can be
 * compared. Because the server's state outlives a single test, tests build unique names with
 * System.nanoTime or clean up the live state they depend on.
 */
package com.example.paymentspeaker

import com.example.paymentspeaker.Net.admin
import com.example.paymentspeaker.Net.get
import com.example.paymentspeaker.Net.ownShop
import com.example.paymentspeaker.Net.ownerPays
import com.example.paymentspeaker.TestSupport.ADMIN_KEY
import com.example.paymentspeaker.TestSupport.app
import com.example.paymentspeaker.TestSupport.await
import com.example.paymentspeaker.TestSupport.useServer
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Announcements, the access verdict and the admin pages' calls, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccessAdminTest {
    /**
     * The exact error text the test server returns for trial, invite, Google sign-in and approve
     * requests. Tests compare the whole string.
     */
    private val refused = "This stand-in of the payment-speaker server grants no access"
    /**
     * Arbitrary bytes. Only their round trip through the Base64 upload and loadPaymentQr is
     * checked, not whether they form a valid image.
     */
    private val png = "QR-PNG".toByteArray()

    @Before
    fun setUp() { useServer() }

    /**
     * Fails the test with the error text itself as the message when e is not null. Otherwise it
     * unwraps the result, so callers get a plain JSONObject.
     */
    private fun ok(method: String, path: String, body: JSONObject? = null) =
        admin(method, path, body).let { (v, e) -> assertNull(e, e); v!! }

    /**
     * Creates an announcement from key and value pairs and returns its numeric id as a String, the
     * form that Announcement.id is compared with.
     */
    private fun announce(vararg kv: Pair<String, Any>) =
        ok("POST", "/v1/admin/announcements", JSONObject(kv.toMap())).getInt("id").toString()

    private fun report() = get<JSONObject> { PaymentSpeaker.adminReport(app, ADMIN_KEY, it) }

    /**
     * Turns a JSONArray of objects into a Kotlin list so that filter, any and single can be used
     * on it.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /**
     * Builds a QR upload body: the method name plus a PNG image whose data is the standard Base64
     * encoding of png.
     */
    private fun qr(method: String) = JSONObject().put("method", method)
        .put("image", JSONObject().put("type", "image/png").put("data", Base64.getEncoder().encodeToString(png)))

    /**
     * Returns the raw value and error pair, so an expected result such as 3.4 with no error is
     * compared as one pair.
     */
    private fun checkForUpdate() = await<String?> { PaymentSpeaker.checkForUpdate(app, it) }

    @Test
    fun announcementsFetchCacheSeenAndUpdateCheck() {
        // Updates left live on the shared stand-in would decide the update check.
        ok("GET", "/v1/admin/announcements").getJSONArray("announcements").objects()
            .filter { it.optString("kind") == "update" && !it.optBoolean("ended") }
            .forEach { ok("POST", "/v1/admin/announcements/${it.getInt("id")}/end") }
        // A plain news item, plus an update for 3.3.2 that the check must not report.
        val news = announce("title" to "Holiday", "message" to "Closed on Sunday")
        val installed = announce("title" to "Old", "message" to "3.3.2", "kind" to "update", "version" to "3.3.2")
        assertEquals(null to null, checkForUpdate())

        val fetched = get<List<Announcement>> { PaymentSpeaker.announcements(app, it) }
        assertEquals("Holiday", fetched.single { it.id == news }.title)
        // Update announcements are left out of the fetched list, so only the news item is
        // expected.
        assertFalse(fetched.any { it.id == installed })
        // A fetch also fills the local cache and the unseen set, and markAnnouncementsSeen then
        // removes ids from the unseen set.
        assertTrue(PaymentSpeaker.cachedAnnouncements(app).any { it.id == news })
        assertTrue(PaymentSpeaker.unseenAnnouncements(app).any { it.id == news })
        PaymentSpeaker.markAnnouncementsSeen(app, listOf(news))
        assertFalse(PaymentSpeaker.unseenAnnouncements(app).any { it.id == news })

        val newer = announce("title" to "New", "message" to "3.4", "kind" to "update", "version" to "3.4")
        // Once the 3.4 update is live, the check reports its version with no error. Ending all
        // three announcements returns the result to null and null.
        assertEquals("3.4" to null, checkForUpdate())
        listOf(news, installed, newer).forEach { ok("POST", "/v1/admin/announcements/$it/end") }
        assertEquals(null to null, checkForUpdate())
    }

    @Test
    fun accessVerdictPaymentQrAndRefusals() {
        // A phone with no grant is in state none, and hasAccess agrees. The check also registers
        // the phone among the report's users.
        val info = get<AccessInfo> { PaymentSpeaker.checkAccess(app, it) }
        assertEquals("none" to false, info.state to PaymentSpeaker.hasAccess(app))
        assertTrue(report().getJSONArray("users").objects().any { it.getString("phoneId") == PaymentSpeaker.phoneId(app) })

        // Requesting the monthly plan records a pending payment but leaves the state at none. The
        // library keeps the same payment in its stored access info.
        val pay = get<AccessInfo> { PaymentSpeaker.requestPayment(app, "monthly", it) }
        assertEquals("monthly" to "none", pay.payment?.plan to pay.state)
        assertEquals(pay.payment, PaymentSpeaker.accessInfo(app)?.payment)
        assertFalse(PaymentSpeaker.hasAccess(app))
        // Cancelling clears the pending payment from the returned info.
        assertNull(get<AccessInfo> { PaymentSpeaker.cancelPayment(app, it) }.payment)

        // nanoTime keeps the method name unique on a server whose data persists between tests.
        val method = "wallet${System.nanoTime()}"
        ok("POST", "/v1/admin/access/qr", qr(method))
        assertArrayEquals(png, get<ByteArray> { PaymentSpeaker.loadPaymentQr(app, method, it) })
        ok("POST", "/v1/admin/access/qr", JSONObject().put("method", method).put("remove", true))

        // The other three ways to gain access all return the refusal text, and afterwards neither
        // free nor paid access is present.
        assertEquals(refused, await<AccessInfo> { PaymentSpeaker.startTrial(app, it) }.second)
        assertEquals(refused, await<AccessInfo> { PaymentSpeaker.applyInviteCode(app, "FRIEND", it) }.second)
        assertEquals(refused, await<AccessInfo> { PaymentSpeaker.signInWithGoogle(app, "id-token", it) }.second)
        assertFalse(PaymentSpeaker.hasAccess(app) || PaymentSpeaker.hasPaidAccess(app))
    }

    @Test
    fun adminPaySettingsQrAndUnmatched() {
        // The collector group is this test's own shop, found by name in the report's groups.
        val shop = ownShop()
        val groupId = report().getJSONArray("groups").objects().single { it.getString("name") == shop }.getString("id")
        val settings = ok("POST", "/v1/admin/access/settings",
            JSONObject().put("monthlyPrice", 150).put("trialDays", 7).put("collectorGroupId", groupId))
        // monthlyPrice is sent as the integer 150 and read back with getDouble as 150.0.
        assertEquals(listOf(150.0, 7, groupId), listOf(settings.getDouble("monthlyPrice"), settings.getInt("trialDays"), settings.getString("collectorGroupId")))
        val info = get<AccessInfo> { PaymentSpeaker.checkAccess(app, it) }
        // The saved price and trial length reach users through checkAccess.
        assertEquals(150.0 to 7, info.monthlyPrice to info.trialDays)

        // With the collector group set, the owner's payment of 320 appears in the unmatched list,
        // and clearing that list empties it.
        ownerPays("320")
        assertTrue(report().getJSONArray("unmatched").objects().any { it.getString("amount") == "320" })
        ok("POST", "/v1/admin/access/unmatched/clear")
        assertEquals(0, report().getJSONArray("unmatched").length())
        // Sending JSON null for collectorGroupId resets that setting after the check.
        ok("POST", "/v1/admin/access/settings", JSONObject().put("collectorGroupId", JSONObject.NULL))

        val method = "bank${System.nanoTime()}"
        // The QR post returns the updated qr map keyed by method, and the report's settings hold
        // the same map.
        assertTrue(ok("POST", "/v1/admin/access/qr", qr(method)).getJSONObject("qr").has(method))
        assertTrue(report().getJSONObject("settings").getJSONObject("qr").has(method))
        ok("POST", "/v1/admin/access/qr", JSONObject().put("method", method).put("remove", true))
        assertFalse(report().getJSONObject("settings").getJSONObject("qr").has(method))
        // After removal, loading that method's QR fails with the server's message.
        assertEquals("No QR for this method", await<ByteArray> { PaymentSpeaker.loadPaymentQr(app, method, it) }.second)
    }

    @Test
    fun adminUsersAndAnnouncementDrafts() {
        // This first check registers the phone, so the per-user path below refers to an existing
        // user.
        get<AccessInfo> { PaymentSpeaker.checkAccess(app, it) }
        val user = "/v1/admin/users/${PaymentSpeaker.phoneId(app)}"
        ok("POST", user, JSONObject().put("action", "block"))
        assertEquals("blocked", get<AccessInfo> { PaymentSpeaker.checkAccess(app, it) }.state)
        assertTrue(report().getJSONArray("users").objects().single { it.getString("phoneId") == PaymentSpeaker.phoneId(app) }.getBoolean("blocked"))
        ok("POST", user, JSONObject().put("action", "unblock"))
        ok("POST", user, JSONObject().put("action", "unlink"))
        assertEquals("none", get<AccessInfo> { PaymentSpeaker.checkAccess(app, it) }.state)
        // Approve is refused even with the admin key. 1 shl 42 is 4398046511104.
        assertEquals(refused, admin("POST", user, JSONObject().put("action", "approve").put("until", 1L shl 42)).second)
        // A wrong admin key gets its own error text.
        assertEquals("Wrong admin key", await<JSONObject> { PaymentSpeaker.adminReport(app, "not-the-key", it) }.second)

        val id = announce("title" to "Sale", "message" to "10% off")
        val image = JSONObject().put("type", "image/jpeg").put("data", "AAAA")
        // Editing by id with an image given as a type and Base64 data returns the image as a data
        // URL built from both, and users see the same URL.
        val edited = ok("POST", "/v1/admin/announcements/$id", JSONObject().put("title", "Big sale").put("image", image))
        assertEquals("Big sale" to "data:image/jpeg;base64,AAAA", edited.getString("title") to edited.getString("image"))
        val shown = get<List<Announcement>> { PaymentSpeaker.announcements(app, it) }.single { it.id == id }
        assertEquals("Big sale" to "data:image/jpeg;base64,AAAA", shown.title to shown.image)
        // An image object with remove set to true clears the image, and the response holds JSON
        // null for it.
        assertTrue(ok("POST", "/v1/admin/announcements/$id", JSONObject().put("image", JSONObject().put("remove", true))).isNull("image"))
        ok("POST", "/v1/admin/announcements/$id/end")
        // Ending an announcement hides it from users, while the admin list still returns it,
        // marked ended.
        assertFalse(get<List<Announcement>> { PaymentSpeaker.announcements(app, it) }.any { it.id == id })
        assertTrue(ok("GET", "/v1/admin/announcements").getJSONArray("announcements").objects().single { it.getInt("id").toString() == id }.getBoolean("ended"))
    }
}
