/*
 * Drives MainActivity in Robolectric the way a user would: views are found by their shown text,
 * then tapped or typed into, and results are read back from the screen, the latest toast and
 * dialog, and the app's stored settings. openApp points the app at TestSupport's server, builds
 * the activity and waits for its first access verdict, so every test starts from the same gate.
 * Work that goes over the network finishes on other threads, so tests poll with waitUntil, while
 * plain UI clicks are followed by idle() to run the main looper's queued tasks. The stand helper
 * calls the server directly, as a second phone or the admin would, which lets a test set up shops,
 * codes and settings without a second app.
 */
package com.example.paymentspeaker.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.example.paymentspeaker.Http
import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.Pipeline
import com.example.paymentspeaker.Role
import com.example.paymentspeaker.Store
import com.example.paymentspeaker.TestSupport
import com.example.paymentspeaker.TestSupport.app
import com.example.paymentspeaker.TestSupport.waitUntil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// --- The UI helper the app-page tests share: views found by their text, as a user finds them. ---
internal const val REFUSED = "This stand-in of the payment-speaker server grants no access"

/**
 * Robolectric's main looper holds posted UI work until it is idled, so each click or result helper
 * calls this afterwards before anything is asserted.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * An 8-character slice of a random UUID keeps shop names, phone ids and content URIs apart between
 * tests that use the same TestSupport.server.
 */
internal fun uid() = UUID.randomUUID().toString().take(8)
/**
 * All view searches start at the window's decor view, so views in a dialog's own window are not
 * covered; the picker check searches that dialog's decor view instead.
 */
internal val Activity.ui: View get() = window.decorView
/**
 * Depth-first with the parent before its children, so the list follows layout order; a view that
 * is not a group yields only itself.
 */
internal fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
/**
 * EditText extends TextView but is left out, so typed text never matches a label; isShown drops
 * views under a hidden ancestor, such as a folded section.
 */
private fun View.labels() = all().filter { it is TextView && it !is EditText && it.isShown }.map { it as TextView }
/**
 * Membership checks such as "x in texts()" need the whole text to match exactly, unlike find,
 * which also accepts a prefix.
 */
internal fun View.texts() = labels().map { it.text.toString() }
/** The shown text equal to [text], else the first starting with it. */
internal fun View.find(text: String): TextView = labels().let { l ->
    l.firstOrNull { it.text.toString() == text } ?: l.firstOrNull { it.text.startsWith(text) } ?: error("no '$text' in ${texts()}")
}
/**
 * Throws through find when no shown label matches; idling after the click runs the click's posted
 * work before the next step.
 */
internal fun View.tap(text: String) { find(text).performClick(); idle() }
/**
 * Inputs are matched by hint because their text is what gets replaced; first() throws
 * NoSuchElementException when no field has that hint.
 */
internal fun View.type(hint: String, value: String): EditText =
    all().filterIsInstance<EditText>().first { it.hint == hint }.apply { setText(value) }
/** The view [n] after [text] in its card: a user's or announcement's button row. */
internal fun View.rowAfter(text: String, n: Int = 2): View =
    find(text).let { t -> (t.parent as ViewGroup).run { getChildAt(indexOfChild(t) + n) } }
/**
 * Matches a substring of any shown text, so "Till\noffline" matches a two-line label, and it
 * retries through waitUntil for results that arrive from background work.
 */
internal fun Activity.waitFor(text: String) = waitUntil { ui.texts().any { text in it } }
/**
 * Compares only the newest toast, so an earlier toast with the same text does not count.
 */
internal fun toastIs(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }
/**
 * Presses the positive button of the latest dialog; a dialog that is not a framework AlertDialog
 * fails the cast.
 */
internal fun dialogOk() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
}
/**
 * A new ARGB_8888 bitmap starts with every pixel zero, so with no fill the picture is fully
 * transparent; callers paint it to make opaque or partly transparent images.
 */
internal fun png(fill: Bitmap.() -> Unit = {}): ByteArray = ByteArrayOutputStream().also {
    // PNG is lossless, so the quality argument has no effect.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply(fill).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()
/** Answers the picture picker that [a] started last with [bytes]. */
internal fun pickImage(a: Activity, bytes: ByteArray = png()) {
    // A fresh URI per call, so a second pick in one test gets its own registered stream.
    val uri = Uri.parse("content://test/${uid()}.png")
    shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    // Answers the last intent the activity started for a result with RESULT_OK and the URI as
    // data, as the system picker would.
    shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    idle()
}
/** Calls the stand-in directly, as another phone or the admin would. */
internal fun stand(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject =
    Http.ok(Http.call(method, TestSupport.server.url + path, token, body, mapOf("X-Admin-Key" to TestSupport.ADMIN_KEY)))
internal fun newShop(name: String) = stand("POST", "/v1/groups", JSONObject().put("name", name).put("phoneId", "owner-$name"))
internal fun openApp(): MainActivity {
    TestSupport.useServer()
    // setup() carries the activity through create, start, resume and visible, so its views exist
    // once this returns.
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Waits for the first access verdict to be stored, so every test starts from that known state.
    waitUntil { PaymentSpeaker.accessInfo(a) != null }
    Thread.sleep(100); idle()   // the verdict's callback renders the gate
    return a
}

/** The app's own pages: start, owner and listener flows, settings, the access gate, the notes screen. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * First launch: the home page with every setup choice and the access gate, then choosing
     * this-phone-only mode.
     */
    @Test
    fun opensOnHomeWithSetupChoicesAndAccessGate() {
        val a = openApp()
        assertEquals(MainActivity.Page.HOME, a.page)
        // A new phone's verdict is "none": no trial or plan has been granted.
        assertEquals("none", PaymentSpeaker.accessInfo(a)!!.state)
        // Each find throws when its text is missing, so this loop is itself the assertion.
        for (s in listOf("Start speaking payments", "Start free trial", "I have an invite code", "Set up this phone",
            "Create shop", "Join a shop", "Use on this phone only", "Admin")) a.ui.find(s)
        a.ui.tap("Use on this phone only")
        assertEquals(Role.STANDALONE, PaymentSpeaker.role(a))
        // After standalone mode is chosen, the setup prompt gives way to the this-phone-only
        // label.
        assertTrue("This phone only" in a.ui.texts())
        assertFalse("Set up this phone" in a.ui.texts())
    }

    @Test
    fun ownerCreatesShopSeesCodeAndDevicesRemovesOneAndForgetsShop() {
        val shop = "Shop ${uid()}"
        val a = openApp()
        // Create shop reads this field, so the name is typed first.
        a.ui.type("Shop name", shop)
        a.ui.tap("Create shop")
        a.waitFor("Pair a listener phone")
        assertEquals("Shop $shop created", ShadowToast.getTextOfLatestToast())
        assertTrue(shop in a.ui.texts())
        a.ui.tap("Get a pairing code")
        // lastCode is filled in when the code request returns from the server, hence the wait.
        waitUntil { a.lastCode != null }
        val code = a.lastCode!!.code
        assertTrue(code in a.ui.texts())
        // Pairs a device straight against the server as another phone would, so the app learns of
        // it only on Refresh.
        stand("POST", "/v1/devices/pair", JSONObject().put("code", code).put("deviceName", "Till").put("phoneId", "till-${uid()}"))
        a.ui.tap("Refresh")
        // A device label is its name and status on two lines; a paired device with no open stream
        // shows as offline.
        a.waitFor("Till\noffline")
        // Remove asks for confirmation first, which dialogOk gives.
        a.ui.tap("Remove")
        dialogOk()
        toastIs("Till removed")
        a.waitFor("None yet")
        a.ui.tap("Forget this shop")
        // Forgetting is local: the owner role is no longer set up and the home card says there is
        // no shop.
        assertFalse(PaymentSpeaker.isSetUp(a, Role.OWNER))
        assertTrue("No shop on this phone" in a.ui.texts())
    }

    @Test
    fun listenerJoinsWithCodeSeesShopAndLeaves() {
        val shop = "Shop ${uid()}"
        // The shop and its pairing code are made on the server with the owner token, so no owner
        // phone runs the app.
        val owner = newShop(shop).getString("ownerToken")
        val code = stand("POST", "/v1/pairing-codes", token = owner).getString("code")
        val a = openApp()
        a.ui.tap("Join a shop")
        a.ui.type("Pairing code", code)
        a.ui.tap("Join")
        a.waitFor("Owner phone is offline")
        assertEquals("Joined $shop", ShadowToast.getTextOfLatestToast())
        assertTrue(shop in a.ui.texts())
        // The server now lists exactly one device for the shop: this phone.
        assertEquals(1, stand("GET", "/v1/devices", token = owner).getJSONArray("devices").length())
        a.ui.tap("Leave this shop")
        // Leaving clears the listener setup at once, before the server's removal is seen.
        assertFalse(PaymentSpeaker.isSetUp(a, Role.LISTENER))
        assertTrue("Join" in a.ui.texts())
        // Polled because the server-side removal ends after the screen has already changed.
        waitUntil { stand("GET", "/v1/devices", token = owner).getJSONArray("devices").length() == 0 }
    }

    @Test
    fun settingsSpeakTogglesPaymentAppsSendersAndFolds() {
        // Two launcher apps: "eSewa" is offered by the picker at first, while "Notes" appears only
        // after "Show all apps", as the picker assertions below show.
        for ((label, pkg) in listOf("eSewa" to "com.esewa", "Notes" to "com.notes")) shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { nonLocalizedLabel = label; activityInfo = ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } } })
        val a = openApp()
        // Clicks the Switch that shares a parent with the label, then idles; fails if that row has
        // no Switch.
        fun switch(label: String) { (a.ui.find(label).parent as View).all().first { it is Switch }.performClick(); idle() }

        // A payment recorded while the app is in front shows in the open history at once.
        a.ui.tap("▸ Recent payments")
        assertTrue("No payments yet" in a.ui.texts())
        TestSupport.allow()
        PaymentSpeaker.useStandaloneMode(a)
        // The source, sender, text and timestamp of an SMS; its history row reads "+ Rs 643 ·
        // 9800643", the amount taken from "Rs 643" and the sender number.
        Pipeline.handleText(a, "sms", "9800643", "Rs 643 credited", 1L)
        a.waitFor("+ Rs 643 · 9800643")

        a.ui.tap("▸ What to speak")
        // Turning sent on gives "both" and then turning received off leaves "sent", so the start
        // value had received on and sent off.
        switch("Money sent")
        assertEquals("both", PaymentSpeaker.speakWhat(a))
        switch("Money received")
        assertEquals("sent", PaymentSpeaker.speakWhat(a))
        // The ▾ heading folds the open section, hiding its switches.
        a.ui.tap("▾ What to speak")
        assertFalse("Money sent" in a.ui.texts())

        a.ui.tap("▸ Payment apps")
        a.ui.tap("Add")
        // The picker is a dialog in its own window, so it is searched through its own decor view.
        val picker = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        assertTrue("eSewa" in picker.texts())
        assertFalse("Notes" in picker.texts())
        // The search covers only the apps the picker is showing, so "note" finds nothing until all
        // apps are shown.
        picker.type("Search apps", "note")
        assertTrue("No matching apps" in picker.texts())
        picker.tap("Show all apps")
        picker.tap("Notes")
        assertEquals(listOf("Notes"), PaymentSpeaker.paymentApps(a).map { it.name })
        assertEquals("Now allow notification access", ShadowToast.getTextOfLatestToast())
        // Notes is the only app listed, so the first Remove is its.
        a.ui.tap("Remove")
        assertTrue(PaymentSpeaker.paymentApps(a).isEmpty())
        assertTrue("No payment apps yet" in a.ui.texts())

        a.ui.tap("▸ SMS senders")
        a.ui.tap("Add sender")
        a.ui.type("Name (e.g. My bank)", "Bank")
        a.ui.type("Number or sender ID", "9800")
        a.ui.tap("Save")
        // A saved sender is listed as "name · address", and tapping the row opens it for editing.
        a.ui.tap("Bank · 9800")
        assertTrue("Edit SMS sender" in a.ui.texts())
        a.ui.type("Name (e.g. My bank)", "My bank")
        a.ui.tap("Save")
        assertEquals(listOf("My bank" to "9800"), PaymentSpeaker.senders(a).map { it.name to it.address })
        a.ui.tap("My bank · 9800")
        a.ui.tap("Delete")
        assertTrue(PaymentSpeaker.senders(a).isEmpty())
        assertTrue("No SMS senders yet" in a.ui.texts())

        // The notification icon: an opaque picture is refused, one with a transparent background is set and shown.
        a.ui.tap("▸ Notification icon")
        // True when any ImageView sits in the open section under the heading.
        fun iconShown() = (a.ui.find("▾ Notification icon").parent as View).all().any { it is ImageView }
        a.ui.tap("Choose picture")
        // Every pixel opaque red, so the picture has no transparent background and is refused.
        pickImage(a, png { eraseColor(Color.RED) })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This picture has no transparent background"))
        a.ui.tap("Choose picture")
        // A white 4×4 square at x and y 2 to 5: 16 of the 64 pixels are opaque and the rest stay
        // transparent, which is accepted.
        pickImage(a, png { for (y in 2 until 6) for (x in 2 until 6) setPixel(x, y, Color.WHITE) })
        toastIs("Icon set")
        assertTrue(iconShown())
        // Default clears the chosen icon, so the stored icon reads back as null.
        a.ui.tap("Default")
        assertFalse(iconShown())
        assertEquals(null, PaymentSpeaker.notificationIcon(a))
    }

    @Test
    fun accessGateRefusesTrialAndInviteAndPaysThroughPricePage() {
        // A transparent PNG as Base64 without line breaks, the form the QR upload takes.
        val qr = Base64.encodeToString(png(), Base64.NO_WRAP)
        // Price and Khalti QR are set before the app opens, so its first verdict already carries
        // them.
        stand("POST", "/v1/admin/access/settings", JSONObject().put("monthlyPrice", 250))
        stand("POST", "/v1/admin/access/qr", JSONObject().put("method", "khalti").put("image", JSONObject().put("type", "image/png").put("data", qr)))
        val a = openApp()
        a.ui.tap("Start free trial")
        // The trial refusal comes back as a toast, while the invite refusal is shown on the page.
        toastIs(REFUSED)
        a.ui.tap("I have an invite code")
        a.ui.type("Invite code", "ABC")
        a.ui.tap("Apply")
        a.waitFor(REFUSED)
        assertFalse(PaymentSpeaker.hasAccess(a))

        // The monthly price of 250 is shown as "Rs 250 / month".
        assertTrue("Rs 250 / month" in a.ui.texts())
        a.ui.tap("Choose")
        // Choosing the plan starts a payment, which the page shows as waiting with its amount.
        a.waitFor("Payment waiting: Rs 250")
        a.ui.tap("Pay now")
        assertEquals(MainActivity.Page.PAY, a.page)
        assertTrue("Monthly plan" in a.ui.texts())
        // The QR image arrives after the page shows, so the wait is for an ImageView beside the
        // "Scan with Khalti" label.
        waitUntil { a.ui.find("Scan with Khalti").let { (it.parent as View).all().any { v -> v is ImageView } } }
        a.ui.tap("Cancel payment")
        a.waitFor("No payment waiting")
        assertEquals(null, PaymentSpeaker.accessInfo(a)!!.payment)
        // Removing the QR again keeps this admin setting from reaching other tests that use the
        // same server.
        stand("POST", "/v1/admin/access/qr", JSONObject().put("method", "khalti").put("remove", true))

        // The stand-in never gives a refer code: a verdict written here carries one, still unpaid.
        Store.setAccessJson(a, JSONObject().put("state", "none").put("referCode", "FRIEND-7").put("referJoined", 2).toString())
        a.ui.tap("‹ Back")
        // referCode "FRIEND-7" and referJoined 2 from the written verdict render as this line.
        assertTrue("Invite friends with code FRIEND-7 · joined: 2" in a.ui.texts())
        a.ui.tap("Invite friends")
        // The share goes out as a chooser wrapping a send intent, so the message is read from its
        // EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "invite code FRIEND-7" in text)
    }

    @Test
    fun architectureNotesShowTheShippedFile() {
        val main = openApp()
        main.ui.tap("Architecture notes")
        // The tap starts ArchitectureActivity, which is then built from that same intent.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ArchitectureActivity::class.java.name, started.component?.className)
        val a = Robolectric.buildActivity(ArchitectureActivity::class.java, started).setup().get()
        val web = a.ui.all().filterIsInstance<WebView>().single()
        // The shadow keeps the base URL and data of the WebView's last loadDataWithBaseURL call.
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("https://docs.example/", page.baseUrl)
        // The heading is checked with its leading "#", so the loaded data carries the notes'
        // markdown text.
        assertTrue(page.data.contains("# How the app is built"))
        assertTrue(page.data.contains("How a payment flows"))
    }
}
