package com.example.paymentspeaker.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.GestureDetector
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.example.paymentspeaker.AccessInfo
import com.example.paymentspeaker.Announcement
import com.example.paymentspeaker.DeviceInfo
import com.example.paymentspeaker.OwnerStatus
import com.example.paymentspeaker.PairingCode
import com.example.paymentspeaker.PaymentSpeaker
import com.example.paymentspeaker.Role
import com.example.paymentspeaker.SmsSender
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Request codes 77 to 81 must stay distinct so each returned result can be matched to its request.
 */
private const val REQ_PERMISSIONS = 77

private const val REQ_QR = 78

private const val REQ_ICON = 79

private const val REQ_PHOTO = 80

private const val REQ_ANN_PIC = 81

// Brand palette.
internal const val PRIMARY = 0xFF5B3FE0.toInt()      // #5B3FE0
/**
 * Each 0xFF literal is a Long; toInt() keeps the bits, giving an opaque ARGB colour stored as a
 * negative Int.
 */
internal const val PRIMARY_SOFT = 0xFFEEEAFE.toInt() // #EEEAFE
internal const val DARK_BG = 0xFF0B0B14.toInt()      // #0B0B14
internal const val NEUTRAL_BG = 0xFFF1F3F9.toInt()   // #F1F3F9
internal const val SUCCESS = 0xFF059669.toInt()      // #059669
internal const val SUCCESS_SOFT = 0xFFD1FAE5.toInt() // #D1FAE5
internal const val WARN_BG = 0xFFFEF3C7.toInt()      // #FEF3C7
internal const val WARN_TEXT = 0xFF92400E.toInt()    // #92400E
internal const val PAGE_BG = 0xFFF5F6FB.toInt()      // #F5F6FB page
internal const val BORDER = 0xFFE7E9F2.toInt()       // #E7E9F2 border
internal const val CARD_BG = 0xFFFFFFFF.toInt()      // #FFFFFF
internal const val TEXT = 0xFF0F172A.toInt()         // #0F172A text
internal const val GREY = 0xFF64748B.toInt()         // #64748B
internal const val DISABLED = 0xFFC7CBDA.toInt()     // #C7CBDA
internal const val BAD = 0xFFDC2626.toInt()          // #DC2626
internal const val BAD_SOFT = 0xFFFEE2E2.toInt()     // #FEE2E2
internal const val GOLD = 0xFFF59E0B.toInt()         // #F59E0B
internal const val VIOLET = 0xFF6D28D9.toInt()       // #6D28D9
internal const val BLUE = 0xFF2563EB.toInt()         // #2563EB
private const val TERMS_VERSION = 1

/** The app's one screen: its pages are rebuilt in code by [render]. */
class MainActivity : Activity() {

    enum class Page { HOME, SENDER, OWNER, ASSOCIATE, PAY, PAY_SETTINGS, ADMIN }

    class AnnDraft(
        var title: String = "",
        var message: String = "",
        var link: String = "",
        val until: Long? = null,
        var picture: Bitmap? = null,
        var picturePath: String? = null,
        val id: String? = null,
    ) {
        val blank: Boolean
            get() = title.isBlank() && message.isBlank() && link.isBlank() && picture == null && picturePath == null
    }

    var page = Page.HOME
    val handler = Handler(Looper.getMainLooper())
    var message: String? = null
    var serverFlash: Boolean? = null
    val loading: MutableSet<String> = mutableSetOf()
    val annDrafts: MutableList<AnnDraft> = mutableListOf(AnnDraft())
    var announcementOpen = false
    val openSettings: MutableSet<String> = mutableSetOf()
    val openGroups: MutableSet<String> = mutableSetOf()
    var devices: List<DeviceInfo> = emptyList()
    var lastCode: PairingCode? = null
    val qrBitmaps: MutableMap<String, Bitmap> = mutableMapOf()
    var editingSender: SmsSender? = null
    var senderReturnPage = Page.HOME
    var inviteOpen = false
    var draftInvite = ""

    private var report: JSONObject? = null
    private var reportAsked = 0
    private var adminAnns: JSONArray? = null
    private var ownerStat: OwnerStatus? = null
    private var qrMethod: String? = null
    private var picDraft: AnnDraft? = null
    private val drafts = mutableMapOf<String, String>()
    private lateinit var frame: FrameLayout
    private lateinit var scroll: ScrollView
    private lateinit var col: LinearLayout
    private var overlay: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PaymentSpeaker.init(this)
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(24)) }
        scroll = ScrollView(this).apply { addView(col) }
        frame = FrameLayout(this).apply { setBackgroundColor(PAGE_BG); addView(scroll) }
        setContentView(frame)
        val perms = listOfNotNull(Manifest.permission.RECEIVE_SMS,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (perms.isNotEmpty()) requestPermissions(perms.toTypedArray(), REQ_PERMISSIONS)
        PaymentSpeaker.checkAccess(this) { _, error ->
            if (error != null) message = error
            render()
        }
        PaymentSpeaker.announcements(this) { _, _ ->
            val unseen = PaymentSpeaker.unseenAnnouncements(this)
            if (unseen.isNotEmpty() && !announcementOpen) showAnnouncements(unseen, MarkAnnouncementsSeenAction(this, unseen))
        }
        go(Page.HOME)
    }

    override fun onResume() {
        super.onResume()
        PaymentSpeaker.setListener { render() }
        render()
    }

    override fun onPause() {
        super.onPause()
        PaymentSpeaker.setListener(null)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (page == Page.HOME) @Suppress("DEPRECATION") super.onBackPressed() else go(parentPage())
    }

    private fun parentPage() = when (page) {
        Page.SENDER -> senderReturnPage
        Page.PAY_SETTINGS -> Page.ADMIN
        else -> Page.HOME
    }

    // --- Navigation and shared actions ---

    fun go(p: Page) {
        page = p
        message = null
        render()
        scroll.scrollTo(0, 0)
        when (p) {
            Page.OWNER -> refreshDevices()
            Page.ASSOCIATE -> if (PaymentSpeaker.isSetUp(this, Role.LISTENER)) loadOwnerStatus()
            Page.ADMIN -> { loadReport(); loadAnnouncements() }
            Page.PAY_SETTINGS -> loadReport()
            Page.PAY -> PaymentSpeaker.accessInfo(this)?.methods?.forEach { loadQr(it) }
            else -> {}
        }
    }

    fun render() {
        col.removeAllViews()
        if (!announcementOpen) overlay?.let { frame.removeView(it); overlay = null }
        if (page != Page.HOME) col.link("‹ Back") { go(parentPage()) }
        message?.let { m -> card(BAD_SOFT) { text(m, color = BAD) } }
        when (page) {
            Page.HOME -> renderHome()
            Page.SENDER -> renderSender()
            Page.OWNER -> renderOwner()
            Page.ASSOCIATE -> renderAssociate()
            Page.PAY -> renderPay()
            Page.PAY_SETTINGS -> renderPaySettings()
            Page.ADMIN -> renderAdmin()
        }
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    fun withLoading(key: String, block: (() -> Unit) -> Unit) {
        if (!loading.add(key)) return
        render()
        block { if (loading.remove(key)) render() }
    }

    fun confirm(title: String, message: String, button: String, action: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(button) { _, _ -> action() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun adminPost(path: String, body: JSONObject, okText: String) {
        PaymentSpeaker.adminRequest(this, "ADMIN_KEY_PLACEHOLDER", "POST", path, body) { _, error ->
            if (error != null) toast(error) else { toast(okText); loadReport() }
        }
    }

    private fun loadReport() {
        // Reports may come back out of order; only the newest one asked for is drawn.
        val asked = ++reportAsked
        PaymentSpeaker.adminReport(this, "ADMIN_KEY_PLACEHOLDER") { r, error ->
            if (asked != reportAsked) return@adminReport
            if (error != null) message = error else report = r
            r?.optJSONObject("settings")?.optJSONObject("qr")?.keys()?.forEach { if (it !in qrBitmaps) loadQr(it) }
            render()
        }
    }

    fun loadAnnouncements() {
        PaymentSpeaker.adminRequest(this, "ADMIN_KEY_PLACEHOLDER", "GET", "/v1/admin/announcements", null) { r, error ->
            if (error != null) message = error else adminAnns = r?.optJSONArray("announcements")
            render()
        }
    }

    private fun loadQr(method: String) {
        PaymentSpeaker.loadPaymentQr(this, method) { bytes, _ ->
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { qrBitmaps[method] = it; render() }
        }
    }

    fun refreshDevices() {
        PaymentSpeaker.listDevices(this) { list, error ->
            message = error
            if (list != null) devices = list
            render()
        }
    }

    private fun loadOwnerStatus() {
        PaymentSpeaker.ownerStatus(this) { s, error ->
            message = error
            ownerStat = s
            render()
        }
    }

    fun trialMessage(days: Int, invited: Boolean) {
        page = Page.HOME
        render()
        AlertDialog.Builder(this).setTitle("Welcome!")
            .setMessage(if (invited) "Your invite code is applied: $days days free." else "Your $days-day free trial has started.")
            .setPositiveButton("OK", null).show()
    }

    fun joinAsAssociate(server: String) {
        val code = drafts["joinCode"].orEmpty()
        if (code.isBlank()) return toast("Enter the code shown on the owner phone")
        withLoading("join") { done ->
            PaymentSpeaker.pairAsListener(this, server, code, drafts["joinDevice"].orEmpty()) { name, error ->
                message = error
                done()
                if (name != null) { toast("Joined $name"); loadOwnerStatus() }
            }
        }
    }

    fun autoRestore(info: AccessInfo) {
        if (!noRole()) return
        val server = PaymentSpeaker.defaultServerUrl(this) ?: return
        PaymentSpeaker.restoreAccount(this, server) { r, error ->
            message = error
            when {
                r == null -> {}
                r.nothing -> toast("Nothing to restore for ${info.accountEmail ?: "this account"}")
                r.ownerShop == null && r.ownerChoices.isNotEmpty() -> {
                    r.associateShop?.let { toast("Listening to $it") }
                    AlertDialog.Builder(this).setTitle("Which shop is this phone's?")
                        .setItems(r.ownerChoices.map { "${it.name} (${it.associates} listeners)" }.toTypedArray()) { _, which ->
                            PaymentSpeaker.restoreShop(this, server, r.ownerChoices[which].groupId) { name, err ->
                                message = err
                                if (name != null) toast("Restored $name")
                                render()
                            }
                        }
                        .setNegativeButton("Cancel", null).show()
                }
                else -> toast(listOfNotNull(r.ownerShop?.let { "Restored shop $it" }, r.associateShop?.let { "Listening to $it" }).joinToString(". "))
            }
            render()
        }
    }

    private fun noRole() = PaymentSpeaker.role(this) == Role.NONE &&
        !PaymentSpeaker.isSetUp(this, Role.OWNER) && !PaymentSpeaker.isSetUp(this, Role.LISTENER)

    private fun pickImage(code: Int) =
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), code)

    private fun pickDate(action: (Long) -> Unit) {
        val c = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d -> c.set(y, m, d, 23, 59, 59); action(c.timeInMillis) },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null || requestCode !in listOf(REQ_QR, REQ_ANN_PIC, REQ_ICON)) return
        val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }
        val bmp = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return toast("Couldn't read that picture")
        if (requestCode == REQ_ICON) {
            val refused = PaymentSpeaker.setNotificationIcon(this, bmp)
            if (refused != null) toast(refused) else { toast("Icon set"); render() }
        } else if (requestCode == REQ_ANN_PIC) {
            picDraft?.let { it.picture = bmp; it.picturePath = uri.toString() }
            render()
        } else qrMethod?.let { m ->
            qrBitmaps[m] = bmp
            val image = JSONObject().put("type", contentResolver.getType(uri) ?: "image/png")
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            adminPost("/v1/admin/access/qr", JSONObject().put("method", m).put("image", image), "Saved")
        }
    }

    // --- Announcements panel ---

    fun showAnnouncements(
        list: List<Announcement>,
        dismiss: () -> Unit,
        pics: Map<String, Bitmap?> = list.associate { it.id to decodeImage(it.image) },
    ) {
        if (list.isEmpty()) return
        overlay?.let { frame.removeView(it) }
        announcementOpen = true
        val preview = dismiss === PreviewNoop
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(CARD_BG, 20)
            setPadding(dp(20), dp(18), dp(20), dp(14))
        }
        val title = box.text("", 20f, bold = true)
        val img = ImageView(this).apply { adjustViewBounds = true; maxHeight = dp(240) }
        box.addView(img, lp(top = dp(10)))
        val body = box.text("", 15f)
        val link = box.row { text("Open link", color = PRIMARY, bold = true) }
        val foot = box.row { }
        val prev = foot.text("‹ Prev", color = PRIMARY, bold = true)
        val count = foot.text("", color = GREY).apply { gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) }
        val next = foot.text("Next ›", color = PRIMARY, bold = true)
        box.button(null, "Close") { announcementOpen = false; render(); dismiss() }
        val i = Ref.IntRef()
        val detector = GestureDetector(this, AnnouncementSwipeListener(i, list, title, body, img, pics, link, count, foot, prev, next, this, preview))
        box.setOnTouchListener { _, e -> detector.onTouchEvent(e) }
        val click = AnnouncementPrevNextListener(i, list, title, body, img, pics, link, count, foot, prev, next, this, preview)
        prev.setOnClickListener(click)
        next.setOnClickListener(click)
        showAnnouncementAt(list, i, title, body, img, pics, link, count, foot, prev, next, this, preview)
        overlay = FrameLayout(this).apply {
            setBackgroundColor(0x99000000.toInt())
            isClickable = true
            addView(box, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER).apply { setMargins(dp(20), dp(20), dp(20), dp(20)) })
        }
        frame.addView(overlay)
    }

    private fun openLink(url: String) {
        val full = if (url.startsWith("/")) (PaymentSpeaker.defaultServerUrl(this) ?: "").trimEnd('/') + url else url
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(full))) } catch (_: Exception) { toast("Can't open $full") }
    }

    private fun decodeImage(s: String?): Bitmap? = try {
        s?.takeIf { it.startsWith("data:") }?.substringAfter("base64,")
            ?.let { Base64.decode(it, Base64.DEFAULT) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (_: Exception) { null }

    // --- HOME ---

    private fun renderHome() {
        if (!PaymentSpeaker.hasAccess(this)) renderAccessGate()
        if (noRole()) card {
            text("Set up this phone", 18f, bold = true)
            text("Create a shop", bold = true)
            field("shop", "Shop name")
            button("create", "Create shop") { createShop() }
            text("Or hear the payments of a shop", color = GREY)
            button(null, "Join a shop") { go(Page.ASSOCIATE) }
            button(null, "Use on this phone only", GREY) { PaymentSpeaker.useStandaloneMode(this@MainActivity); render() }
        } else card {
            text("This phone", 18f, bold = true)
            for (role in listOf(Role.OWNER, Role.LISTENER, Role.STANDALONE)) {
                if (!PaymentSpeaker.isSetUp(this@MainActivity, role)) continue
                val label = when (role) {
                    Role.OWNER -> "Shop owner · ${PaymentSpeaker.groupName(this@MainActivity, role).orEmpty()}"
                    Role.LISTENER -> "Listening to · ${PaymentSpeaker.groupName(this@MainActivity, role).orEmpty()}"
                    else -> "This phone only"
                }
                val on = PaymentSpeaker.isOn(this@MainActivity, role)
                toggle(label, on) {
                    if (on) PaymentSpeaker.turnOff(this@MainActivity, role) else PaymentSpeaker.turnOn(this@MainActivity, role)
                    render()
                }
            }
            text("Connection: ${PaymentSpeaker.connectionStatus}", 13f, GREY)
            val speaker = PaymentSpeaker.isSpeakerOn(this@MainActivity)
            toggle("Speak payments aloud", speaker) { PaymentSpeaker.setSpeakerOn(this@MainActivity, !speaker); render() }
            row {
                if (PaymentSpeaker.isSetUp(this@MainActivity, Role.OWNER)) button(null, "Shop & devices") { go(Page.OWNER) }
                button(null, if (PaymentSpeaker.isSetUp(this@MainActivity, Role.LISTENER)) "Listener" else "Join a shop") { go(Page.ASSOCIATE) }
            }
        }
        renderSettings()
        col.link("Admin") { go(Page.ADMIN) }
        col.link("Architecture notes") { startActivity(Intent(this, ArchitectureActivity::class.java)) }
    }

    private fun createShop() {
        val server = PaymentSpeaker.defaultServerUrl(this)
            ?: run { message = "No server is set. Set one on the Admin page."; render(); return }
        withLoading("create") { done ->
            PaymentSpeaker.createOwnerAccount(this, server, drafts["shop"].orEmpty(), PaymentSpeaker.signupKey(this)) { name, error ->
                message = error
                done()
                if (name != null) { toast("Shop $name created"); go(Page.OWNER) }
            }
        }
    }

    private fun renderAccessGate() {
        val info = PaymentSpeaker.accessInfo(this)
        card(WARN_BG) {
            text(when (info?.state) {
                "expired" -> "Your access has ended"
                "blocked" -> "This phone is blocked"
                else -> "Start speaking payments"
            }, 18f, WARN_TEXT, true)
            info?.payment?.let { p ->
                text("Payment waiting: Rs ${p.amount} (${p.plan}), until ${time(p.expiresAtMs)}", color = WARN_TEXT)
                button(null, "Pay now") { go(Page.PAY) }
            }
            if (info?.trialUsed != true) {
                button("trial", "Start free trial" + (info?.trialDays?.takeIf { it > 0 }?.let { " ($it days)" } ?: ""), action = TrialLoadingAction(this@MainActivity))
            }
            if (info?.inviteApplied != true) {
                if (!inviteOpen) link("I have an invite code") { inviteOpen = true; render() }
                else row {
                    addView(editText("Invite code", draftInvite) { draftInvite = it }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    button("invite", "Apply", action = ApplyInviteAction(this@MainActivity))
                }
            }
            if (info != null) {
                for ((plan, price) in listOf("monthly" to info.monthlyPrice, "yearly" to info.yearlyPrice)) {
                    if (price <= 0.0) continue
                    card(CARD_BG, this) {
                        text(plan.replaceFirstChar { it.uppercase() }, bold = true)
                        text("Rs ${money(price)} / ${if (plan == "monthly") "month" else "year"}", 20f, PRIMARY, true)
                        button("pay-$plan", "Choose", action = ChoosePlanAction(this@MainActivity, "pay-$plan", plan))
                    }
                }
            }
            val clientId = info?.googleClientId
            if (info?.needsGoogle == true && clientId != null) button("google", "Sign in with Google") {
                withLoading("google") { done -> GoogleSignIn.get(this@MainActivity, clientId, GoogleSignInAction(this@MainActivity, done, SignedInToast(this@MainActivity))) }
            }
            info?.referCode?.let { code ->
                text("Invite friends with code $code · joined: ${info.referJoined}", 13f, WARN_TEXT)
                button(null, "Invite friends", action = ReferShareAction(code, this@MainActivity))
            }
        }
    }

    private fun renderSettings() {
        col.fold("speak", "What to speak") {
            val what = PaymentSpeaker.speakWhat(this@MainActivity) ?: "received"
            val received = what != "sent"
            val sent = what != "received"
            toggle("Money received", received, SpeakReceivedToggleAction(received, sent, this@MainActivity))
            toggle("Money sent", sent, SpeakSentToggleAction(received, sent, this@MainActivity))
        }
        col.fold("apps", "Payment apps") {
            val apps = PaymentSpeaker.paymentApps(this@MainActivity)
            if (apps.isEmpty()) text("No payment apps yet", color = GREY)
            for (app in apps) row {
                text(app.name).layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                button(null, "Remove", BAD, RemovePaymentAppAction(this@MainActivity, app))
            }
            button(null, "Add") { pickPaymentApp() }
            if (!PaymentSpeaker.hasNotificationAccess(this@MainActivity)) {
                button(null, "Allow notification access", GREY) { PaymentSpeaker.openNotificationAccessSettings(this@MainActivity) }
            }
        }
        col.fold("senders", "SMS senders") {
            val senders = PaymentSpeaker.senders(this@MainActivity)
            if (senders.isEmpty()) text("No SMS senders yet", color = GREY)
            for (s in senders) link("${s.name} · ${s.address}", TEXT) { openSender(s) }
            button(null, "Add sender") { openSender(null) }
        }
        col.fold("history", "Recent payments") {
            val list = PaymentSpeaker.recentPayments(this@MainActivity)
            if (list.isEmpty()) text("No payments yet", color = GREY)
            for (p in list.take(30)) text(
                "${if (p.sent) "−" else "+"} Rs ${p.amount} · ${p.sender} · ${time(p.timestampMs)}" + (if (p.asAssociate) " · heard" else ""),
                14f, if (p.sent) GREY else TEXT)
        }
        col.fold("icon", "Notification icon") {
            image(PaymentSpeaker.notificationIcon(this@MainActivity))?.setBackgroundColor(DARK_BG)
            row {
                button(null, "Choose picture") { pickImage(REQ_ICON) }
                button(null, "Default", GREY) { PaymentSpeaker.setNotificationIcon(this@MainActivity, null); render() }
            }
        }
        col.button("update", "Check for update", GREY) { withLoading("update", UpdateCheckAction(this)) }
    }

    private fun openSender(s: SmsSender?) {
        editingSender = s
        senderReturnPage = page
        drafts.remove("senderName"); drafts.remove("senderAddress")
        go(Page.SENDER)
    }

    private fun pickPaymentApp() {
        val pm = packageManager
        @Suppress("DEPRECATION")
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
            .distinctBy { it.second }
            .filter { it.second != packageName }
            .sortedWith(PaymentAppNameComparator())
        val view = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), 0) }
        val search = editText("Search apps", "") {}
        view.addView(search)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        view.addView(ScrollView(this).apply { addView(list) }, lp(h = dp(360)))
        val showAll = Ref.BooleanRef()
        val dialog = Ref.ObjectRef<AlertDialog?>()
        fillPaymentAppList(list, search, apps, showAll, this, HINTS, dialog)
        search.addTextChangedListener(PaymentAppSearchWatcher(list, search, apps, showAll, this, HINTS, dialog))
        dialog.element = AlertDialog.Builder(this).setTitle("Add payment app").setView(view)
            .setNegativeButton("Close", null).show()
    }

    // --- SENDER ---

    private fun renderSender() {
        val old = editingSender
        card {
            text(if (old == null) "Add SMS sender" else "Edit SMS sender", 18f, bold = true)
            field("senderName", "Name (e.g. My bank)", old?.name.orEmpty())
            field("senderAddress", "Number or sender ID", old?.address.orEmpty())
            button(null, "Save") {
                val name = drafts["senderName"].orEmpty()
                val address = drafts["senderAddress"].orEmpty()
                if (address.isBlank()) return@button toast("Enter the sender's number or ID")
                if (old == null) PaymentSpeaker.addSender(this@MainActivity, name, address)
                else PaymentSpeaker.updateSender(this@MainActivity, old.address, name, address)
                editingSender = null
                toast("Sender saved")
                go(senderReturnPage)
            }
            if (old != null) button(null, "Delete", BAD, SenderDeleteAction(this@MainActivity, old.address))
        }
    }

    // --- OWNER ---

    private fun renderOwner() {
        card {
            text(PaymentSpeaker.groupName(this@MainActivity, Role.OWNER) ?: "No shop on this phone", 20f, bold = true)
            text("Shop owner phone", 13f, GREY)
        }
        card {
            text("Pair a listener phone", bold = true)
            lastCode?.let { c ->
                text(c.code, 32f, PRIMARY, true)
                text("Enter it on the other phone before ${time(c.expiresAtMs)}", 13f, GREY)
            }
            button("code", if (lastCode == null) "Get a pairing code" else "New code") {
                withLoading("code") { done ->
                    PaymentSpeaker.createPairingCode(this@MainActivity) { c, error ->
                        message = error
                        if (c != null) lastCode = c
                        done()
                    }
                }
            }
        }
        card {
            text("Listener phones", bold = true)
            if (devices.isEmpty()) text("None yet", color = GREY)
            for (d in devices.sortedWith(ThenByNameComparator(DescendingOnlineComparator()))) row {
                text(d.name + "\n" + (if (d.online) "online" else "offline" + (d.lastSeenMs?.let { " · seen ${time(it)}" } ?: "")),
                    14f, if (d.online) SUCCESS else GREY).layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                val remove = RemoveDeviceAction(this@MainActivity, d)
                button(null, "Remove", BAD) { confirm("Remove ${d.name}?", "It stops hearing this shop's payments.", "Remove", remove) }
            }
            row {
                button(null, "Refresh", GREY) { refreshDevices() }
                button("test", "Send test alert") {
                    withLoading("test") { done ->
                        PaymentSpeaker.sendTestAlert(this@MainActivity) { r, error ->
                            message = error
                            done()
                            r?.let { toast("Delivered to ${it.delivered} of ${it.total}") }
                        }
                    }
                }
            }
        }
        col.button(null, "Forget this shop", BAD, ForgetShopAction(this))
    }

    // --- ASSOCIATE ---

    private fun renderAssociate() {
        if (!PaymentSpeaker.isSetUp(this, Role.LISTENER)) card {
            text("Join a shop", 18f, bold = true)
            text("On the owner phone open Shop & devices and get a pairing code.", 13f, GREY)
            field("joinServer", "Server", PaymentSpeaker.defaultServerUrl(this@MainActivity).orEmpty())
            field("joinCode", "Pairing code", number = true)
            field("joinDevice", "This phone's name", Build.MODEL.orEmpty())
            button("join", "Join") { JoinShopAction(this@MainActivity, drafts["joinServer"].orEmpty().trim())() }
        } else card {
            text(PaymentSpeaker.groupName(this@MainActivity, Role.LISTENER).orEmpty(), 20f, bold = true)
            text("Listening to this shop", 13f, GREY)
            val s = ownerStat
            text(when {
                s == null -> "Owner phone: checking…"
                s.online -> "Owner phone is online"
                else -> "Owner phone is offline" + (s.lastSeenMs?.let { " · seen ${time(it)}" } ?: "")
            }, color = if (s?.online == true) SUCCESS else GREY)
            row {
                button(null, "Refresh", GREY) { loadOwnerStatus() }
                button(null, "Leave this shop", BAD, LeaveShopAction(this@MainActivity))
            }
        }
    }

    // --- PAY ---

    private fun renderPay() {
        val info = PaymentSpeaker.accessInfo(this)
        val p = info?.payment
        if (p == null) { card { text("No payment waiting", color = GREY) }; return }
        card {
            text("${p.plan.replaceFirstChar { it.uppercase() }} plan", 18f, bold = true)
            text("Rs ${p.amount}", 28f, PRIMARY, true)
            text("Pay before ${time(p.expiresAtMs)}", 13f, GREY)
        }
        for (m in info.methods) card {
            text("Scan with ${m.replaceFirstChar { it.uppercase() }}", bold = true)
            image(qrBitmaps[m]) ?: text("Loading QR…", color = GREY)
        }
        col.button("cancel", "Cancel payment", BAD, action = { withLoading("cancel", CancelPendingPaymentAction(this)) })
    }

    // --- ADMIN ---

    private fun renderAdmin() {
        card {
            text("Server", bold = true)
            field("adminServer", "https://…", PaymentSpeaker.serverUrlOverride(this@MainActivity) ?: PaymentSpeaker.defaultServerUrl(this@MainActivity).orEmpty())
            val color = when (serverFlash) { true -> SUCCESS; false -> BAD; null -> PRIMARY }
            val label = when (serverFlash) { true -> "Server OK"; false -> "Server not reachable"; null -> "Test and save" }
            button("server", label, color) {
                val current = drafts["adminServer"]
                // An address that is not https:// is not saved; the page's message says why.
                message = try { PaymentSpeaker.setServerUrlOverride(this@MainActivity, current); null } catch (e: Exception) { e.message }
                if (message != null) return@button render()
                withLoading("server", AdminServerTestBtnAction(current, this@MainActivity))
            }
        }
        val r = report
        if (r == null) col.text("Loading report…", color = GREY) else {
            card {
                text("Users", 18f, bold = true)
                val users = r.optJSONArray("users") ?: JSONArray()
                if (users.length() == 0) text("None yet", color = GREY)
                for (u in objects(users)) {
                    val path = "/v1/admin/users/" + u.optString("phoneId")
                    val blocked = u.optBoolean("blocked")
                    val shops = u.optJSONArray("shops")?.let { a -> (0 until a.length()).joinToString(", ") { a.optString(it) } }.orEmpty()
                    text(u.optString("phoneId").take(12) + " · " + u.optString("state"), bold = true)
                    text(listOfNotNull(u.str("email"), shops.ifEmpty { null }, u.optLong("until").takeIf { it > 0 }?.let { "until ${time(it)}" })
                        .joinToString(" · ").ifEmpty { "—" }, 13f, GREY)
                    row {
                        val approve = ApproveUserAction(this@MainActivity, path)
                        button(null, "Approve", SUCCESS) { pickDate(approve) }
                        button(null, if (blocked) "Unblock" else "Block", BAD, ToggleBlockAction(blocked, this@MainActivity, path))
                        if (u.str("email") != null) button(null, "Sign out", GREY, SignOutUserAction(this@MainActivity, path))
                    }
                }
            }
            card {
                text("Shops", 18f, bold = true)
                for (g in objects(r.optJSONArray("groups"))) {
                    val id = g.optString("id")
                    val open = id in openGroups
                    val devs = objects(g.optJSONArray("devices"))
                    link("${if (open) "▾" else "▸"} ${g.optString("name")} · ${devs.size} listeners", TEXT, ToggleOwnerGroupAction(open, this@MainActivity, id))
                    if (open) {
                        text("Owner phone: ${g.optString("owner")}", 13f, GREY)
                        for (d in devs) text("  ${d.optString("name")} · ${if (d.optBoolean("online")) "online" else "offline"}", 13f,
                            if (d.optBoolean("online")) SUCCESS else GREY)
                    }
                }
            }
        }
        col.button(null, "Pay settings") { go(Page.PAY_SETTINGS) }
        renderDrafts()
        card {
            text("Published", 18f, bold = true)
            val anns = objects(adminAnns)
            if (anns.isEmpty()) text("None", color = GREY)
            for (a in anns) {
                val ended = a.optBoolean("ended")
                text(a.optString("title") + if (ended) " (ended)" else "", bold = true)
                text(a.optString("message").take(120) + (a.optLong("until").takeIf { it > 0 }?.let { "\nuntil ${time(it)}" } ?: ""), 13f, GREY)
                row {
                    button(null, "Edit", action = AnnouncementEditAction(a, this@MainActivity))
                    if (!ended) button(null, "End", BAD, AnnouncementEndAction(this@MainActivity, a))
                }
            }
        }
        col.button(null, "Clear this phone's history", BAD, ClearHistoryAction(this))
    }

    private fun renderDrafts() {
        card {
            text("Announcements", 18f, bold = true)
            annDrafts.forEachIndexed { n, d ->
                card(NEUTRAL_BG, this) {
                    text(if (d.id != null) "Editing announcement" else "New announcement ${n + 1}", 13f, GREY)
                    addView(editText("Title", d.title, OnChangeTextWatcher(SetDraftTitle(d))))
                    addView(editText("Message", d.message, OnChangeTextWatcher(SetDraftMessage(d))).apply {
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; minLines = 2
                    })
                    addView(editText("Link (optional)", d.link, OnChangeTextWatcher(SetDraftLink(d))))
                    val pic = d.picture ?: decodeImage(d.picturePath)
                    image(pic)
                    row {
                        button(null, if (pic == null && d.picturePath == null) "Add picture" else "Change picture", GREY) { picDraft = d; pickImage(REQ_ANN_PIC) }
                        if (pic != null || d.picturePath != null) button(null, "Remove picture", BAD, ClearDraftPicture(d, this@MainActivity))
                    }
                }
            }
            row {
                button(null, "Add another", GREY) { annDrafts.add(AnnDraft()); render() }
                button(null, "Preview", GREY) {
                    val todo = annDrafts.filterNot { it.blank }
                    if (todo.isEmpty()) return@button toast("Write something first")
                    val list = todo.mapIndexed { n, d ->
                        Announcement(id = d.id ?: "draft-$n", message = d.message, link = d.link.ifBlank { null }, title = d.title.ifBlank { "Announcement" })
                    }
                    showAnnouncements(list, PreviewNoop, list.indices.associate { list[it].id to (todo[it].picture ?: decodeImage(todo[it].picturePath)) })
                }
            }
            button("publish", if (annDrafts.any { it.id != null }) "Save" else "Publish") {
                val todo = annDrafts.filterNot { it.blank }
                if (todo.isEmpty()) toast("Write something first")
                else withLoading("publish", PublishAnnouncementsAction(todo, this@MainActivity))
            }
        }
    }

    // --- PAY_SETTINGS ---

    private fun renderPaySettings() {
        val r = report ?: return run { col.text("Loading report…", color = GREY) }
        val s = r.optJSONObject("settings") ?: JSONObject()
        val groups = objects(r.optJSONArray("groups"))
        card {
            text("Prices", 18f, bold = true)
            for ((key, label) in listOf("monthlyPrice" to "Monthly price", "yearlyPrice" to "Yearly price")) {
                text(label, 13f, GREY)
                row {
                    addView(editTextKey(key, label, money(s.optDouble(key, 0.0)), true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    val save = SavePriceAction(this@MainActivity, key)
                    button(null, "Save") { drafts[key]?.toDoubleOrNull()?.let(save) ?: toast("Enter a number") }
                }
            }
            text("Free trial days", 13f, GREY)
            row {
                addView(editTextKey("trialDays", "Free trial days", s.optInt("trialDays").toString(), true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                val save = SaveTrialDaysAction(this@MainActivity)
                button(null, "Save") { drafts["trialDays"]?.toIntOrNull()?.let(save) ?: toast("Enter a number") }
            }
        }
        card {
            text("Existing users keep access until", bold = true)
            text(s.optLong("existingUntil").takeIf { it > 0 }?.let { time(it) } ?: "Not set", color = GREY)
            val save = SaveExistingUntilAction(this@MainActivity)
            button(null, "Pick date") { pickDate(save) }
        }
        card {
            text("Collector shop", bold = true)
            val cid = s.str("collectorGroupId")
            text(groups.firstOrNull { it.optString("id") == cid }?.optString("name") ?: "Not set", color = GREY)
            text("Its owner phone receives the subscription payments.", 13f, GREY)
            button(null, "Choose", action = GroupPickerAction(groups, this@MainActivity))
        }
        val qr = s.optJSONObject("qr") ?: JSONObject()
        for (m in (METHODS + qr.keys().asSequence()).distinct()) card {
            text("${m.replaceFirstChar { it.uppercase() }} QR", bold = true)
            val upload = { qrMethod = m; pickImage(REQ_QR) }
            if (qr.optBoolean(m)) {
                image(qrBitmaps[m])
                row {
                    button(null, "Replace", action = UploadQrAction(upload))
                    button(null, "Remove", BAD, RemoveQrAction(this@MainActivity, m))
                }
            } else button(null, "Upload", action = UploadQrAction(upload))
        }
        card {
            text("Unmatched payments", 18f, bold = true)
            val list = objects(r.optJSONArray("unmatched"))
            if (list.isEmpty()) text("None", color = GREY)
            for (u in list) text("Rs ${u.optString("amount")} · ${u.optString("sender")} · ${time(u.optLong("ts"))}", 14f)
            if (list.isNotEmpty()) button(null, "Clear", BAD, ClearUnmatchedAction(this@MainActivity))
        }
    }

    // --- View helpers ---

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun lp(w: Int = MATCH_PARENT, h: Int = WRAP_CONTENT, top: Int = 0) = LinearLayout.LayoutParams(w, h).apply { topMargin = top }
    private fun rounded(color: Int, r: Int = 14) = GradientDrawable().apply { setColor(color); cornerRadius = dp(r).toFloat() }
    private fun time(ms: Long) = android.text.format.DateFormat.format("d MMM yyyy, HH:mm", ms).toString()
    private fun money(d: Double) = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
    private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }
    private fun JSONObject.str(k: String) = if (isNull(k)) null else optString(k).ifEmpty { null }

    private fun card(bg: Int = CARD_BG, parent: LinearLayout = col, fill: LinearLayout.() -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(bg)
            setPadding(dp(16), dp(12), dp(16), dp(14))
            parent.addView(this, lp(top = dp(12)))
            fill()
        }

    private fun LinearLayout.row(fill: LinearLayout.() -> Unit) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        this@row.addView(this, lp(top = dp(6)))
        fill()
    }

    private fun LinearLayout.text(s: CharSequence, size: Float = 15f, color: Int = TEXT, bold: Boolean = false) =
        TextView(context).apply {
            text = s
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            this@text.addView(this, if (this@text.orientation == LinearLayout.VERTICAL) lp(top = dp(4)) else LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }

    private fun LinearLayout.link(label: String, color: Int = PRIMARY, action: () -> Unit) =
        text(label, 15f, color, true).apply { setPadding(0, dp(8), 0, dp(8)); setOnClickListener { action() } }

    private fun LinearLayout.button(key: String?, label: String, color: Int = PRIMARY, action: () -> Unit): Button {
        val busy = key != null && key in loading
        return Button(context).apply {
            text = if (busy) "$label…" else label
            isAllCaps = false
            isEnabled = !busy
            setTextColor(CARD_BG)
            background = rounded(if (busy) DISABLED else color, 12)
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener { action() }
            val horizontal = this@button.orientation == LinearLayout.HORIZONTAL
            this@button.addView(this, LinearLayout.LayoutParams(if (horizontal) WRAP_CONTENT else MATCH_PARENT, WRAP_CONTENT)
                .apply { if (horizontal) marginStart = dp(8) else topMargin = dp(8) })
        }
    }

    private fun LinearLayout.toggle(label: String, on: Boolean, action: () -> Unit) = row {
        text(label).layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        addView(Switch(context).apply { isChecked = on; setOnClickListener { action() } })
    }

    private fun LinearLayout.fold(key: String, title: String, fill: LinearLayout.() -> Unit) {
        val open = key in openSettings
        card(parent = this) {
            link("${if (open) "▾" else "▸"} $title", TEXT, ToggleFoldAction(open, this@MainActivity, key))
            if (open) fill()
        }
    }

    private fun LinearLayout.image(bmp: Bitmap?): ImageView? = bmp?.let {
        ImageView(context).apply { setImageBitmap(it); adjustViewBounds = true; maxHeight = dp(240) }
            .also { v -> addView(v, lp(top = dp(8))) }
    }

    private fun editText(hint: String, value: String, watcher: android.text.TextWatcher) = EditText(this).apply {
        this.hint = hint
        setText(value)
        addTextChangedListener(watcher)
    }

    private fun editText(hint: String, value: String, onChange: (String) -> Unit) = editText(hint, value, OnChangeTextWatcher(onChange))

    private fun editTextKey(key: String, hint: String, initial: String = "", number: Boolean = false) =
        editText(hint, drafts.getOrPut(key) { initial }) { drafts[key] = it }.apply {
            if (number) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

    private fun LinearLayout.field(key: String, hint: String, initial: String = "", number: Boolean = false) =
        editTextKey(key, hint, initial, number).also { addView(it, lp(top = dp(4))) }

    companion object {
        private val HINTS = listOf("pay", "wallet", "bank", "esewa", "khalti", "upi")
        private val METHODS = listOf("esewa", "khalti", "fonepay")

        fun showAnnouncementAt(
            list: List<Announcement>, i: Ref.IntRef, title: TextView, body: TextView, img: ImageView,
            pics: Map<String, Bitmap?>, link: LinearLayout, count: TextView, foot: LinearLayout,
            prev: TextView, next: TextView, activity: MainActivity, preview: Boolean,
        ) {
            val a = list[i.element]
            title.text = a.title
            body.text = a.message
            val pic = pics[a.id]
            img.setImageBitmap(pic)
            img.visibility = if (pic == null) View.GONE else View.VISIBLE
            val url = a.link?.trim().orEmpty()
            link.visibility = if (url.isEmpty()) View.GONE else View.VISIBLE
            link.setOnClickListener { activity.openLink(url) }
            count.text = (if (preview) "Preview · " else "") + "${i.element + 1} / ${list.size}"
            foot.visibility = if (list.size > 1 || preview) View.VISIBLE else View.GONE
            prev.alpha = if (i.element > 0) 1f else 0.3f
            next.alpha = if (i.element < list.size - 1) 1f else 0.3f
        }

        fun handlePrevNextClick(
            i: Ref.IntRef, list: List<Announcement>, title: TextView, body: TextView, img: ImageView, pics: Map<String, Bitmap?>,
            link: LinearLayout, count: TextView, foot: LinearLayout, prev: TextView, next: TextView,
            activity: MainActivity, preview: Boolean, view: View,
        ) {
            when {
                view === prev && i.element > 0 -> i.element -= 1
                view === next && i.element < list.size - 1 -> i.element += 1
                else -> return
            }
            showAnnouncementAt(list, i, title, body, img, pics,
                link, count, foot, prev, next, activity, preview)
        }

        fun applySpeakToggles(activity: MainActivity, received: Boolean, sent: Boolean) {
            PaymentSpeaker.setSpeakWhat(activity, when {
                received && sent -> "both"
                sent -> "sent"
                else -> "received"
            })
            activity.render()
        }

        fun fillPaymentAppList(
            list: LinearLayout, search: EditText, apps: List<Pair<String, String>>, showAll: Ref.BooleanRef,
            activity: MainActivity, hints: List<String>, dialog: Ref.ObjectRef<AlertDialog?>,
        ) = with(activity) {
            list.removeAllViews()
            val q = search.text.toString().trim().lowercase()
            val seen = PaymentSpeaker.recentlySeenApps(activity).map { it.packageName }.toSet()
            val shown = apps.filter { (name, pkg) ->
                (q.isEmpty() || name.lowercase().contains(q) || pkg.lowercase().contains(q)) &&
                    (showAll.element || pkg in seen || hints.any { name.lowercase().contains(it) })
            }
            if (shown.isEmpty()) list.text("No matching apps", color = GREY)
            for ((name, pkg) in shown) {
                val add = AddPaymentAppAction(activity, name, pkg, dialog)
                list.link(name + if (pkg in seen) "  · seen with an amount" else "", TEXT, add)
            }
            if (!showAll.element) {
                list.link("Show all apps", PRIMARY, ShowAllAppsAction(showAll, list, search, apps, activity, hints, dialog))
            }
        }
    }
}
