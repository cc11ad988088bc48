/*
 * Drives the admin-facing screens end to end against the local server: the announcement panel and
 * the update check, the admin page's server, user, group and history controls, the pay settings,
 * and announcement drafts. Each test taps through the screen and then confirms the result by
 * reading the server's own admin endpoints through `stand`, waiting because saves finish
 * asynchronously. Titles and shop names carry `uid()` so runs that share the server do not
 * collide, and `endAll` clears announcements that are still open before any counting.
 */
package com.example.paymentspeaker.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.Pipeline
import com.example.paymentspeaker.TestSupport
import com.example.paymentspeaker.TestSupport.app
import com.example.paymentspeaker.TestSupport.waitUntil
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Announcements, the admin page, pay settings and announcement drafts, tapped through as the admin would. */
@RunWith(RobolectricTestRunner::class)
class AdminPagesTest {
    /**
     * Opens the app, goes to the admin page and waits until its users section shows.
     */
    private fun admin() = openApp().also { it.ui.tap("Admin"); it.waitFor("Users") }
    /**
     * Turns the server's JSONArray of announcements into a list of objects.
     */
    private fun anns() = stand("GET", "/v1/admin/announcements").getJSONArray("announcements").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun settings() = stand("GET", "/v1/admin/report").getJSONObject("settings")
    private fun publish(title: String, extra: JSONObject = JSONObject()) =
        stand("POST", "/v1/admin/announcements", extra.put("title", title).put("message", "About $title").put("until", JSONObject.NULL))
    /**
     * Ends every announcement not yet ended, so the panel shows only what this test publishes.
     */
    private fun endAll() = anns().filterNot { it.optBoolean("ended") }.forEach { stand("POST", "/v1/admin/announcements/${it.get("id")}/end", JSONObject()) }

    @Test
    fun announcementPanelSwipesAndMarksSeenAndUpdateCheck() {
        endAll()
        val (one, two) = "News ${uid()}" to "News ${uid()}"
        publish(one); publish(two)
        val a = openApp()
        a.waitFor(one)
        // The panel shows a position counter, here the first of the two published announcements.
        assertTrue("1 / 2" in a.ui.texts())
        a.ui.tap("Next ›")
        assertTrue(two in a.ui.texts() && "2 / 2" in a.ui.texts())
        a.ui.tap("‹ Prev")
        assertTrue(one in a.ui.texts())
        // A synthetic swipe from right to left, starting at x 600 and ending at 100 over 40 ms, on
        // the announcement's box moves the panel to the next announcement.
        val t = SystemClock.uptimeMillis()
        val box = a.ui.find(one).parent as View
        for ((dt, action, x) in listOf(Triple(0, MotionEvent.ACTION_DOWN, 600f), Triple(20, MotionEvent.ACTION_MOVE, 350f), Triple(40, MotionEvent.ACTION_UP, 100f)))
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, 100f, 0))
        assertTrue(two in a.ui.texts())
        // Closing the panel marks every announcement as seen, so none remains unseen.
        a.ui.tap("Close")
        assertTrue(PaymentSpeaker.unseenAnnouncements(a).isEmpty())
        assertFalse(two in a.ui.texts())

        a.ui.tap("Check for update")
        toastIs("You have the latest version (3.3.2)")
        // An announcement of kind "update" with a higher version makes the next check report an
        // update.
        publish("v99", JSONObject().put("kind", "update").put("version", "99.0"))
        a.ui.tap("Check for update")
        a.waitFor("New update available")
        assertTrue(a.ui.texts().any { it.endsWith(" 99.0 is ready. Tap Open link to install it.") })
        (a.ui.find("Open link").parent as View).performClick()
        // Open link starts an activity on the server's /download address.
        assertEquals("${TestSupport.server.url}/download", shadowOf(a).nextStartedActivity.dataString)
        endAll()
    }

    @Test
    fun adminServerFlashUsersGroupsAndHistory() {
        val user = "zz${uid()}${uid()}"
        // An access check for a new phone id puts that user into the admin users list.
        stand("POST", "/v1/access/check", JSONObject().put("phoneId", user))
        val shop = "G ${uid()}"
        newShop(shop)
        // A payment is recorded, so clearing the history below has something to remove.
        Pipeline.recordPayment(app, "321", "Bank", "sms", System.currentTimeMillis())
        val a = admin()
        a.ui.tap("Test and save")
        a.waitFor("Server OK")
        // After three seconds of looper time the button's label returns to "Test and save".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue("Test and save" in a.ui.texts())
        // An address that is not https is not saved, and the page says why.
        a.ui.type("https://…", "http://plain.example")
        a.ui.tap("Test and save")
        a.waitFor("The server address must start with https://")
        // The refused address leaves the saved server override unchanged.
        assertEquals(TestSupport.server.url, PaymentSpeaker.serverUrlOverride(a))

        // The users list shows the id cut to its first 12 characters.
        val label = user.take(12)
        a.ui.rowAfter(label).tap("Approve")
        dialogOk()
        toastIs(REFUSED)
        a.ui.rowAfter(label).tap("Block")
        dialogOk()
        a.waitFor("$label · blocked")
        a.ui.rowAfter(label).tap("Unblock")
        a.waitFor("$label · none")
        // The stand-in links no account, so its report never shows a Sign out button: run the button's action.
        SignOutUserAction(a, "/v1/admin/users/$user")()
        toastIs("Signed out")

        // The group row is labelled with the shop name and its listener count, and tapping it
        // expands it.
        a.ui.tap("▸ $shop · 0 listeners")
        assertTrue("Owner phone: owner-$shop" in a.ui.texts())
        a.ui.tap("Clear this phone's history")
        assertTrue(PaymentSpeaker.recentPayments(a).isEmpty())
    }

    @Test
    fun paySettingsPricesTrialDateCollectorQrAndUnmatched() {
        val shop = "C ${uid()}"
        val g = newShop(shop)
        val a = admin()
        a.ui.tap("Pay settings")
        a.waitFor("Prices")
        (a.ui.type("Monthly price", "300").parent as View).tap("Save")
        waitUntil { settings().optDouble("monthlyPrice") == 300.0 }
        (a.ui.type("Free trial days", "9").parent as View).tap("Save")
        waitUntil { settings().optInt("trialDays") == 9 }
        a.ui.tap("Pick date")
        // Confirming the date dialog as it stands sets the date to a time in the future.
        dialogOk()
        waitUntil { settings().optLong("existingUntil") > System.currentTimeMillis() }
        a.ui.tap("Choose")
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Picks the list item whose label is this shop, which sets the shop's group as the
        // collector.
        picker.clickOnItem(picker.items.indexOfFirst { it == shop })
        waitUntil { settings().optString("collectorGroupId") == g.getString("groupId") }
        a.waitFor(shop)

        val event = JSONObject().put("eventId", uid()).put("amount", "555").put("sender", "Ram").put("ts", System.currentTimeMillis())
        // Posts a payment event with the shop's owner token, and it then shows among the unmatched
        // payments on the page.
        stand("POST", "/v1/events", event, g.getString("ownerToken"))
        (a.ui.find("Fonepay QR").parent as View).tap("Upload")
        pickImage(a)
        waitUntil { settings().getJSONObject("qr").has("fonepay") }
        a.waitFor("Rs 555 · Ram")
        waitUntil { "Remove" in (a.ui.find("Fonepay QR").parent as View).texts() }
        (a.ui.find("Fonepay QR").parent as View).tap("Remove")
        waitUntil { !settings().getJSONObject("qr").has("fonepay") }
        a.ui.tap("Clear")
        waitUntil { stand("GET", "/v1/admin/report").getJSONArray("unmatched").length() == 0 }
        waitUntil { a.ui.texts().none { "Rs 555" in it } }
    }

    @Test
    fun announcementDraftsPreviewPublishEditAndEnd() {
        val title = "Sale ${uid()}"
        val a = admin()
        a.ui.type("Title", title)
        a.ui.type("Message", "All week")
        a.ui.tap("Add picture")
        pickImage(a)
        // Removing the picture brings the "Add picture" button back.
        a.ui.tap("Remove picture")
        assertTrue("Add picture" in a.ui.texts())
        a.ui.tap("Preview")
        // The preview shows the draft with its own position counter.
        assertTrue(title in a.ui.texts() && "Preview · 1 / 1" in a.ui.texts())
        a.ui.tap("Close")
        a.ui.tap("Publish")
        a.waitFor(title)
        assertEquals("All week", anns().single { it.optString("title") == title }.optString("message"))

        // Edit loads the announcement into the form, and Save updates it in place under the new
        // title.
        a.ui.rowAfter(title).tap("Edit")
        assertTrue("Editing announcement" in a.ui.texts())
        a.ui.type("Title", "$title v2")
        a.ui.tap("Save")
        a.waitFor("$title v2")
        a.ui.rowAfter("$title v2").tap("End")
        a.waitFor("$title v2 (ended)")
        assertTrue(anns().single { it.optString("title") == "$title v2" }.optBoolean("ended"))
    }
}
