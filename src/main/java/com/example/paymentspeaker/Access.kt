package com.example.paymentspeaker

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The licence side: this phone's access verdict from the server, kept with the time it came, and
 * the announcements. Access is only ever what the server's last verdict says.
 */
internal object Access {

    private const val RECHECK_MS = 3_600_000L

    /** ANDROID_ID where the phone has one, else a random id kept in [Store]. */
    @Synchronized
    fun phoneId(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return androidId
        return Store.fallbackPhoneId(ctx)
            ?: UUID.randomUUID().toString().also { Store.setFallbackPhoneId(ctx, it) }
    }

    fun check(ctx: Context): AccessInfo = post(ctx, "check")
    fun startTrial(ctx: Context): AccessInfo = post(ctx, "trial")
    fun pay(ctx: Context, plan: String): AccessInfo = post(ctx, "pay", JSONObject().put("plan", plan))
    fun cancelPay(ctx: Context): AccessInfo = post(ctx, "cancel")
    fun applyInvite(ctx: Context, code: String): AccessInfo = post(ctx, "invite", JSONObject().put("code", code))
    fun signInGoogle(ctx: Context, idToken: String): AccessInfo =
        post(ctx, "google", JSONObject().put("idToken", idToken))

    /** The kept verdict, or null when the server has not answered yet. */
    fun cached(ctx: Context): AccessInfo? =
        Store.accessJson(ctx)?.let { try { parse(JSONObject(it)) } catch (_: Exception) { null } }

    fun allowed(ctx: Context): Boolean = cached(ctx)?.allowed == true

    /** Allowed, in a paid period. */
    fun paidAllowed(ctx: Context): Boolean =
        cached(ctx)?.let { it.allowed && (it.state == "active" || it.state == "expiring") } == true

    /** What is heard from the paired shop falls under this phone's own verdict. */
    fun associateAllowed(ctx: Context): Boolean = allowed(ctx)

    /** Called every minute: checks again when the kept verdict is missing or over an hour old. */
    fun tick(ctx: Context) {
        val checkedAt = cached(ctx)?.checkedAtMs ?: 0L
        if (System.currentTimeMillis() - checkedAt > RECHECK_MS) check(ctx)
    }

    /** The QR image for paying by [method]. */
    fun qr(ctx: Context, method: String): ByteArray {
        val url = "${base(ctx)}/v1/access/qr?method=${URLEncoder.encode(method, "UTF-8")}"
        return Base64.decode(Http.ok(Http.call("GET", url, null, null)).getString("data"), Base64.DEFAULT)
    }

    /** Fetches the announcements, keeps them, and returns those for this phone. */
    fun announcements(ctx: Context): List<Announcement> {
        val array = fetchAnnouncements(ctx)
        Store.setAnnouncementsJson(ctx, array.toString())
        return forThisPhone(ctx, parseAnnouncements(array))
    }

    fun parseAnnouncements(array: JSONArray): List<Announcement> =
        (0 until array.length()).map { array.getJSONObject(it) }.map { o ->
            Announcement(
                id = o.optString("id"),
                message = o.optString("message"),
                link = o.str("link"),
                atMs = o.optLong("at"),
                image = o.str("image"),
                untilMs = o.long("until"),
                version = o.str("version"),
            ).let { it.copy(title = o.str("title") ?: it.title, kind = o.str("kind") ?: it.kind) }
        }

    /** Drops update announcements for versions not newer than the installed one. */
    fun forThisPhone(ctx: Context, list: List<Announcement>): List<Announcement> {
        val installed = installedVersion(ctx)
        return list.filter { it.kind != "update" || (it.version != null && isNewer(it.version, installed)) }
    }

    /** The newest version announced as an update, or null. */
    fun latestAppVersion(ctx: Context): String? =
        parseAnnouncements(fetchAnnouncements(ctx))
            .filter { it.kind == "update" }
            .mapNotNull { it.version }
            .reduceOrNull { a, b -> if (isNewer(b, a)) b else a }

    /** Is dotted version [a] newer than [b]? Compared part by part; a missing part counts 0. */
    fun isNewer(a: String, b: String): Boolean {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    fun installedVersion(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()

    private fun parts(v: String) = v.split('.').map { p -> p.trim().takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    private fun base(ctx: Context): String =
        Http.normalizeUrl(PaymentSpeaker.defaultServerUrl(ctx) ?: throw ApiException("The server is not set"))

    /** POSTs [body] with this phone's id to /v1/access/[route], keeps the verdict and returns it. */
    private fun post(ctx: Context, route: String, body: JSONObject = JSONObject()): AccessInfo {
        val url = "${base(ctx)}/v1/access/$route"
        val verdict = Http.ok(Http.call("POST", url, null, body.put("phoneId", phoneId(ctx))))
            .put("checkedAt", System.currentTimeMillis())
        Store.setAccessJson(ctx, verdict.toString())
        return parse(verdict)
    }

    private fun fetchAnnouncements(ctx: Context): JSONArray =
        Http.ok(Http.call("GET", "${base(ctx)}/v1/announcements", null, null))
            .optJSONArray("announcements") ?: JSONArray()

    private fun parse(o: JSONObject): AccessInfo {
        val methods = o.optJSONArray("methods") ?: JSONArray()
        val payment = o.optJSONObject("payment")?.let {
            AccessPayment(it.optString("id"), it.optString("plan"), it.optString("amount"), it.optLong("expiresAt"))
        }
        return AccessInfo(
            state = o.str("state") ?: "none",
            kind = o.str("kind") ?: "",
            plan = o.str("plan"),
            untilMs = o.long("until"),
            trialUsed = o.optBoolean("trialUsed"),
            trialDays = o.optInt("trialDays"),
            monthlyPrice = o.optDouble("monthlyPrice", 0.0),
            yearlyPrice = o.optDouble("yearlyPrice", 0.0),
            hasQr = o.optBoolean("hasQr"),
            methods = (0 until methods.length()).map { methods.optString(it) },
            payment = payment,
            paidAtMs = o.long("paidAt"),
            checkedAtMs = o.optLong("checkedAt"),
            referCode = o.str("referCode"),
            referJoined = o.optInt("referJoined"),
            referMonths = o.optInt("referMonths"),
            referPaid = o.optInt("referPaid"),
            inviteApplied = o.optBoolean("inviteApplied"),
            accountEmail = o.str("accountEmail"),
            accountName = o.str("accountName"),
            googleClientId = o.str("googleClientId"),
        )
    }

    // optString turns a JSON null into "null"; these give null for absent or null fields.
    private fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)
    private fun JSONObject.long(name: String): Long? = if (isNull(name)) null else optLong(name)
}
