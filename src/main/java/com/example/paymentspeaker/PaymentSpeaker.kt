package com.example.paymentspeaker

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Single entry point for the library: setup, the running service, settings and
 * the calls the built-in setup UI drives.
 */
object PaymentSpeaker {
    private const val TAG = "PaymentSpeaker"

    @Volatile private var listener: PaymentListener? = null
    @Volatile internal var config: PaymentSpeakerConfig = PaymentSpeakerConfig()
    @Volatile var connectionStatus: String = "Idle"
        internal set
    @Volatile var lastTestAlertMs: Long = 0L
        internal set
    @Volatile internal var debugLogging: Boolean = false

    /** Stores the configuration to use. */
    fun init(context: Context, config: PaymentSpeakerConfig = PaymentSpeakerConfig()) {
        // The context is not used here. Only the config is kept.
        this.config = config
    }

    fun setListener(listener: PaymentListener?) {
        this.listener = listener
    }

    fun setDebugLogging(enabled: Boolean) {
        debugLogging = enabled
    }

    internal fun dispatch(event: PaymentEvent) {
        val l = listener ?: return
        // The listener is taken into a local before posting, so a later setListener(null) cannot
        // null it out inside the posted block. Events are always delivered on the main thread.
        Bg.main.post { l.onPaymentReceived(event) }
    }

    // --- Read-only state (mostly convenience for building a custom UI on top) ---

    fun role(context: Context): Role = Store.role(context)

    fun serverUrl(context: Context): String? = Store.serverUrl(context)

    fun groupName(context: Context): String? = Store.groupName(context)

    fun isSetUp(context: Context, role: Role): Boolean = Store.isSetUp(context, role)

    fun groupName(context: Context, role: Role): String? = Store.groupName(context, role)

    fun serverUrl(context: Context, role: Role): String? = Store.serverUrl(context, role)

    fun deviceId(context: Context, role: Role): String? = Store.deviceId(context, role)

    /** First six characters of the saved device key, followed by an ellipsis. */
    fun maskedToken(context: Context, role: Role): String? =
        Store.token(context, role)?.let { it.take(6) + "…" }

    /** The last event number this phone has processed. */
    fun lastEventNumber(context: Context): Long = Store.lastSeq(context)

    /** Payments saved on this phone but not yet confirmed by the server. */
    fun pendingUploads(context: Context): Int = Outbox.size(context)

    /**
     * The server address to use by default: the stored override if one is set,
     * else [PaymentSpeakerConfig.serverUrl]. Null if neither is set.
     */
    fun defaultServerUrl(context: Context): String? =
        Store.serverOverride(context)?.takeIf { it.isNotBlank() }
            ?: config.serverUrl?.takeIf { it.isNotBlank() }

    /**
     * Use a different backend than the configured one. Pass null or blank to go back
     * to [PaymentSpeakerConfig.serverUrl].
     */
    fun setServerUrlOverride(context: Context, url: String?) {
        // Input is trimmed and normalized before it is stored. Blank or null input stores null,
        // which clears the override.
        val trimmed = url?.trim()?.takeIf { it.isNotBlank() }?.let { Http.normalizeUrl(it) }
        Store.setServerOverride(context, trimmed)
    }

    /** The override set via [setServerUrlOverride], or null if none is. */
    fun serverUrlOverride(context: Context): String? = Store.serverOverride(context)

    /**
     * Checks, in order: a key set via [setSignupKeyOverride], then
     * [PaymentSpeakerConfig.signupKey]. Null if neither is set.
     */
    fun signupKey(context: Context): String? =
        Store.signupKeyOverride(context)?.takeIf { it.isNotBlank() }
            ?: config.signupKey?.takeIf { it.isNotBlank() }

    /** Stored signup key override. Pass null or blank to clear it. */
    fun setSignupKeyOverride(context: Context, key: String?) {
        // Blank or null input stores null, so signupKey falls back to the configured key.
        Store.setSignupKeyOverride(context, key?.trim()?.takeIf { it.isNotBlank() })
    }

    fun checkServer(serverUrl: String, callback: ApiCallback<Boolean>) {
        Bg.run(callback, CheckServerAction(serverUrl))
    }

    /** The payments saved in this phone's history. */
    fun recentPayments(context: Context): List<PaymentRecord> {
        val arr = Store.history(context)
        return buildList {
            for (i in 0 until arr.length()) {
                // The opt* getters turn missing fields into "", 0 or false instead of throwing.
                val o = arr.getJSONObject(i)
                add(
                    PaymentRecord(
                        o.optString("amount"),
                        o.optString("sender"),
                        o.optString("source"),
                        o.optLong("ts"),
                        o.optBoolean("late"),
                        o.optString("shop"),
                        o.optBoolean("assoc"),
                        o.optBoolean("out")
                    )
                )
            }
        }
    }

    /**
     * Senders recently seen on this phone, minus anything now on [senders]. Use to
     * offer one-tap adds.
     */
    fun recentlySeenSenders(context: Context): List<SeenSender> {
        // Senders are compared by SenderMatcher.key rather than raw text, so an allowed sender
        // hides a seen one whenever their keys are equal.
        val allowed = Store.senders(context).map { SenderMatcher.key(it.address) }.toSet()
        val arr = Store.seenSenders(context)
        val raw = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    SeenSender(
                        o.optString("address"),
                        o.optString("amount"),
                        o.optLong("ts")
                    )
                )
            }
        }
        return raw.filterNot { SenderMatcher.key(it.address) in allowed }
    }

    /** Clears the saved payment history. */
    fun clearHistory(context: Context) {
        Store.clearHistory(context)
    }

    // --- Live switch access (role of the running service) ---

    /** Make [Role.STANDALONE] the active role, if it is set up. */
    fun useStandaloneMode(context: Context) = activate(context, Role.STANDALONE)

    /**
     * Make [role] the active role, or pass [Role.NONE] to stop the service. Does
     * nothing if [role] is not set up. The service is restarted as needed.
     */
    fun activate(context: Context, role: Role) {
        // The context is reduced to the application context so the service calls and Store do not
        // hold on to the caller.
        val app = context.applicationContext
        // Returning before the stop means that asking for an unset role keeps the current service
        // running.
        if (role != Role.NONE && !Store.isSetUp(app, role)) return
        // The service is stopped before the role changes, so it never runs with a role it did not
        // start with.
        stopService(app)
        Store.setRole(app, role)
        connectionStatus = "Idle"
        // Role.NONE leaves the service stopped.
        if (role != Role.NONE) startService(app)
    }

    /** Turns off "also listen" and switches to [Role.NONE]. */
    fun deactivate(context: Context) {
        Store.setAlsoListen(context.applicationContext, false)
        activate(context, Role.NONE)
    }

    /** Whether listening is on. */
    fun isListening(context: Context): Boolean = Store.listening(context)

    /** Is [role] switched on? */
    fun isOn(context: Context, role: Role): Boolean =
        if (role == Role.LISTENER) Store.listening(context) else Store.role(context) == role

    /**
     * Turn [role] on. LISTENER is layered onto an active OWNER/STANDALONE role; turning
     * OWNER or STANDALONE on while only listening makes it the active role and keeps
     * listening on. No-op unless that role is set up.
     */
    fun turnOn(context: Context, role: Role) {
        val app = context.applicationContext
        // Role.NONE and unset roles return before anything is stored or restarted.
        if (role == Role.NONE || !Store.isSetUp(app, role)) return
        val active = Store.role(app)
        // Listening is layered only onto OWNER or STANDALONE. With no active role, LISTENER falls
        // to the last branch and becomes the active role.
        if (role == Role.LISTENER && (active == Role.OWNER || active == Role.STANDALONE)) {
            Store.setAlsoListen(app, true)
        } else if (role != Role.LISTENER && active == Role.LISTENER) {
            Store.setRole(app, role)
            Store.setAlsoListen(app, true)
        } else {
            // This covers switching between OWNER and STANDALONE, which replaces the active role
            // without touching the listening flag.
            Store.setRole(app, role)
        }
        restartService(app)
    }

    /**
     * Turn [role] off. Turning off the active role falls back to LISTENER if listening
     * is on, else to [Role.NONE]. No-op if [role] is neither the active role nor
     * layered listening.
     */
    fun turnOff(context: Context, role: Role) {
        val app = context.applicationContext
        val active = Store.role(app)
        // This clears only the layered flag. A LISTENER that is itself the active role is handled
        // by the later branches.
        if (role == Role.LISTENER && active != Role.LISTENER) {
            Store.setAlsoListen(app, false)
        } else if (role == active && role != Role.LISTENER && Store.listening(app)) {
            Store.setRole(app, Role.LISTENER)
            Store.setAlsoListen(app, false)
        } else if (role == active) {
            Store.setRole(app, Role.NONE)
            Store.setAlsoListen(app, false)
        } else return
        restartService(app)
    }

    // --- Announcements (fetch + read-state; rendering stays with the caller) ---

    /** Fetch announcements right now. */
    fun announcements(context: Context, callback: ApiCallback<List<Announcement>>) {
        val app = context.applicationContext
        Bg.run(callback, AnnouncementsAction(app))
    }

    /**
     * The stored announcements for this phone that have not expired yet. Empty if
     * they cannot be read.
     */
    fun cachedAnnouncements(context: Context): List<Announcement> = try {
        val now = System.currentTimeMillis()
        // A null untilMs means the announcement never expires. Any read or parse failure yields an
        // empty list.
        Access.forThisPhone(context, Access.parseAnnouncements(JSONArray(Store.announcementsJson(context))))
            .filter { it.untilMs == null || it.untilMs > now }
    } catch (e: Exception) {
        emptyList()
    }

    /** Check for a newer version of the app. */
    fun checkForUpdate(context: Context, callback: ApiCallback<String?>) {
        val app = context.applicationContext
        Bg.run(callback, CheckForUpdateAction(app))
    }

    /** The subset of [cachedAnnouncements] not yet marked as seen. */
    fun unseenAnnouncements(context: Context): List<Announcement> {
        // This key must match the one written in markAnnouncementsSeen.
        val seen = Store.announcementIds(context, "annSeen")
        return cachedAnnouncements(context).filter { it.id !in seen }
    }

    /** Mark these as read, so [unseenAnnouncements] stops returning them. */
    fun markAnnouncementsSeen(context: Context, ids: Collection<String>) {
        Store.addAnnouncementIds(context, "annSeen", ids)
    }

    /**
     * Reconnect with the current setup/role unchanged, by restarting the service.
     * Does nothing if no role is active.
     */
    fun reconnect(context: Context) {
        val app = context.applicationContext
        if (Store.role(app) == Role.NONE) return
        restartService(app)
    }

    private fun restartService(app: Context) {
        stopService(app)
        connectionStatus = "Idle"
        // The role is read after the stop, so a role set just before this call decides whether the
        // service starts.
        if (Store.role(app) != Role.NONE) startService(app)
    }

    // --- Pairing (the built-in setup UI drives these, via callbacks) ---

    /** Create a new shop on [serverUrl] with this phone as its owner. */
    fun createOwnerAccount(
        context: Context,
        serverUrl: String,
        shopName: String,
        signupKey: String?,
        callback: ApiCallback<String>
    ) {
        val app = context.applicationContext
        Bg.run(callback, CreateOwnerAccountAction(serverUrl, signupKey, shopName, app))
    }

    /** The shops this phone can restore. */
    fun findMyShops(
        context: Context,
        serverUrl: String,
        callback: ApiCallback<List<MyShop>>
    ) {
        val app = context.applicationContext
        Bg.run(callback, FindMyShopsAction(serverUrl, app))
    }

    /** Restore a chosen shop. */
    fun restoreShop(
        context: Context,
        serverUrl: String,
        groupId: String,
        callback: ApiCallback<String>
    ) {
        val app = context.applicationContext
        Bg.run(callback, RestoreShopCall(serverUrl, app, groupId))
    }

    /** Restore this phone's account. */
    fun restoreAccount(
        context: Context,
        serverUrl: String,
        callback: ApiCallback<RestoreResult>
    ) {
        val app = context.applicationContext
        Bg.run(callback, RestoreAccountCall(serverUrl, app))
    }

    /** Pair this phone as a listener of an existing shop, using a pairing [code]. */
    fun pairAsListener(
        context: Context,
        serverUrl: String,
        code: String,
        deviceName: String,
        callback: ApiCallback<String>
    ) {
        val app = context.applicationContext
        Bg.run(callback, PairAsListenerAction(serverUrl, code, deviceName, app))
    }

    /**
     * "Sign out of this phone." An Owner or Listener forgets its setup via [forget];
     * any other role is deactivated.
     */
    fun signOut(context: Context) {
        val role = Store.role(context)
        if (role == Role.OWNER || role == Role.LISTENER) forget(context, role)
        else deactivate(context)
    }

    /**
     * Forget this role's stored session. If [role] is currently the active one, the
     * service is stopped first.
     *
     * For a Listener this also asks the server, best-effort, to remove this device.
     */
    fun forget(context: Context, role: Role) {
        val app = context.applicationContext
        if (role == Role.LISTENER) {
            val serverUrl = Store.serverUrl(app, role)
            val key = Store.token(app, role)
            val deviceId = Store.deviceId(app, role)
            if (serverUrl != null && key != null && !deviceId.isNullOrEmpty()) {
                // The server URL, key and device id were read above, so this background request
                // still has them after clearSession below removes them.
                Bg.pool.execute {
                    try {
                        Http.call("DELETE", "$serverUrl/v1/devices/$deviceId", key, null)
                    } catch (e: Exception) {
                        // Don't block signing out on a network failure — the local
                        // credentials are cleared regardless.
                        Log.w(TAG, "could not remove this device on the server", e)
                    }
                }
            }
        }
        // The service is stopped only when this role is the active one. Clearing a role that is
        // not running leaves the service alone. It comes back when clearing left a role active
        // (an owner that also listens becomes LISTENER).
        val wasActive = Store.role(app) == role
        if (wasActive) {
            stopService(app)
            connectionStatus = "Idle"
        }
        Store.clearSession(app, role)
        if (wasActive && Store.role(app) != Role.NONE) startService(app)
    }

    fun createPairingCode(context: Context, callback: ApiCallback<PairingCode>) {
        val app = context.applicationContext
        Bg.run(callback, CreatePairingCodeAction(app))
    }

    fun listDevices(context: Context, callback: ApiCallback<List<DeviceInfo>>) {
        val app = context.applicationContext
        Bg.run(callback, ListDevicesAction(app))
    }

    fun sendTestAlert(context: Context, callback: ApiCallback<TestAlertResult>) {
        val app = context.applicationContext
        Bg.run(callback, SendTestAlertCall(app))
    }

    fun ownerStatus(context: Context, callback: ApiCallback<OwnerStatus>) {
        val app = context.applicationContext
        Bg.run(callback, OwnerStatusAction(app))
    }

    fun adminReport(context: Context, adminKey: String, callback: ApiCallback<JSONObject>) {
        val app = context.applicationContext
        Bg.run(callback, AdminReportAction(app, adminKey))
    }

    // --- Notification icon ---

    /**
     * Use [image] as the notification icon, cropped to a centred square and scaled to
     * 96×96. Returns a message explaining why the picture was rejected, or null on
     * success. Null [image] clears the custom icon.
     */
    fun setNotificationIcon(context: Context, image: Bitmap?): String? {
        if (image == null) {
            NotificationIcon.set(context, null)
            return null
        }
        // This is a centred square crop. For example, 300×200 gives side 200 and offsets (50, 0).
        val side = minOf(image.width, image.height)
        val square = Bitmap.createBitmap(image, (image.width - side) / 2, (image.height - side) / 2, side, side)
        val icon = Bitmap.createScaledBitmap(square, 96, 96, true)
        var transparent = 0
        var opaque = 0
        for (y in 0 until icon.height) {
            for (x in 0 until icon.width) {
                // getPixel returns ARGB, so alpha is the top byte. ushr keeps it within 0..255,
                // whereas shr would make alpha ≥ 128 negative.
                val alpha = icon.getPixel(x, y) ushr 24
                if (alpha < 40) {
                    transparent++
                } else if (alpha > 200) {
                    opaque++
                }
            }
        }
        // 96×96 gives 9216 pixels. The icon needs at least 921 nearly transparent pixels (alpha <
        // 40) and at least 184 nearly opaque ones (alpha > 200). Pixels in between count toward
        // neither.
        val total = icon.width * icon.height
        if (transparent < total / 10) {
            return "This picture has no transparent background, so it would show as a plain white square. Please use a PNG with a transparent background."
        }
        if (opaque < total / 50) {
            return "This picture is almost empty. Please use a PNG with a clear, simple shape."
        }
        // The bitmap is applied and added to the saved icons, and then the built-in name is
        // cleared so the two are not both set.
        NotificationIcon.set(context, icon)
        NotificationIcon.remember(context, icon)
        NotificationIcon.setBuiltIn(context, null)
        return null
    }

    /** Use a built-in drawable as the notification icon; null clears it. */
    fun setNotificationIconName(context: Context, drawableName: String?) {
        // A non-null name leaves any custom bitmap in place. Only null clears both.
        NotificationIcon.setBuiltIn(context, drawableName)
        if (drawableName == null) {
            NotificationIcon.set(context, null)
        }
    }

    fun notificationIconName(context: Context): String? = NotificationIcon.builtIn(context)

    fun savedNotificationIcons(context: Context): List<Bitmap> = NotificationIcon.saved(context)

    /** Use the saved icon at [index]; does nothing if there is none. */
    fun useSavedNotificationIcon(context: Context, index: Int) {
        val icon = NotificationIcon.saved(context).getOrNull(index) ?: return
        // An index outside the saved list returns before changing anything.
        NotificationIcon.set(context, icon)
        NotificationIcon.setBuiltIn(context, null)
    }

    fun notificationIcon(context: Context): Bitmap? = NotificationIcon.custom(context)

    // --- Settings (the built-in setup UI drives these) ---

    /** Senders whose SMS this phone speaks. */
    fun senders(context: Context): List<SmsSender> = Store.senders(context)

    /** Replace the whole sender list. */
    fun setSenders(context: Context, list: List<SmsSender>) {
        Store.setSenders(context, list)
    }

    /**
     * Allow [address], shown as [name] (or the address when [name] is blank). An
     * existing entry with the same address is replaced.
     */
    fun addSender(context: Context, name: String, address: String) {
        val number = address.trim()
        if (number.isEmpty()) return
        val key = SenderMatcher.key(number)
        // An existing entry whose key equals the new one is removed first, so re-adding replaces
        // it. The new entry goes at the end of the list.
        val others = Store.senders(context).filter { SenderMatcher.key(it.address) != key }
        Store.setSenders(context, others + SmsSender(name.trim().ifEmpty { number }, number))
    }

    /** Replace the entry for [oldAddress] with [name] and [address], keeping its place in the list. */
    fun updateSender(context: Context, oldAddress: String, name: String, address: String) {
        val number = address.trim()
        if (number.isEmpty()) return
        val oldKey = SenderMatcher.key(oldAddress)
        val newKey = SenderMatcher.key(number)
        val next = SmsSender(name.trim().ifEmpty { number }, number)
        val senders = mutableListOf<SmsSender>()
        var inserted = false
        for (sender in Store.senders(context)) {
            val key = SenderMatcher.key(sender.address)
            when {
                // The first entry matching oldAddress is replaced where it stands. Later entries
                // with that address, and any other entry already holding the new address, are
                // dropped so the edited number appears once. For example, [A, B, C] with B edited
                // to C gives [A, C'].
                key == oldKey && !inserted -> { senders += next; inserted = true }
                key == oldKey || key == newKey -> Unit
                else -> senders += sender
            }
        }
        // If nothing matched oldAddress, the edited sender is appended to the end instead.
        if (!inserted) senders += next
        Store.setSenders(context, senders)
    }

    /** Stop speaking [address]'s SMS. */
    fun removeSender(context: Context, address: String) {
        // The match is by key, so this removes every entry whose address has the same key.
        val key = SenderMatcher.key(address)
        Store.setSenders(context, Store.senders(context).filter { SenderMatcher.key(it.address) != key })
    }

    /** The sender list as comma-separated text. */
    fun allowedSenders(context: Context): String =
        Store.senders(context).joinToString(", ", transform = AllowedSenderAddress)

    /** Parse comma/newline/semicolon-separated text into the full sender list. */
    fun setAllowedSenders(context: Context, csv: String) {
        // Each token becomes both name and address, and empty tokens are dropped. For example, "a,
        // b;\nc" gives three senders. The whole list is replaced, so earlier display names are
        // lost.
        val list = csv.split(",", "\n", ";").map { it.trim() }.filter { it.isNotEmpty() }.map { SmsSender(it, it) }
        Store.setSenders(context, list)
    }

    /** Whether speaking payments aloud is on. */
    fun isSpeakerOn(context: Context): Boolean = Store.speakerOn(context)
    fun setSpeakerOn(context: Context, on: Boolean) {
        Store.setSpeakerOn(context, on)
    }

    // --- Speech ---

    /** Which payments are spoken: "received", "sent" or "both". */
    fun speakWhat(context: Context): String? = Store.speakWhat(context)
    fun setSpeakWhat(context: Context, what: String) = Store.setSpeakWhat(context, what)

    /** Whether payments are spoken on this phone. */
    fun speakOnThisPhone(context: Context): Boolean = Store.speakLocal(context)
    fun setSpeakOnThisPhone(context: Context, enabled: Boolean) = Store.setSpeakLocal(context, enabled)

    /** Phrase and locale tag for each preset. */
    private fun preset(p: SpeechPreset): Pair<String, String> = when (p) {
        SpeechPreset.ENGLISH -> "Rupees {amount} received" to "en-IN"
        SpeechPreset.NEPALI -> "{amount} रुपैयाँ प्राप्त भयो" to "ne-NP"
        SpeechPreset.CHINESE -> "收到{amount}卢比" to "zh-CN"
    }

    /** Stores the phrase and speech language of a preset in one go. */
    fun setSpeechPreset(context: Context, preset: SpeechPreset) {
        val (text, tag) = preset(preset)
        Store.setSpeech(context, text, tag)
    }

    /** Spellings offered for how "paisa" is spoken. */
    val PAISA_SOUNDS: List<String> = listOf("pai sa", "pie sa", "pyesa", "paisaa")
    /** The chosen spelling for "paisa". */
    fun paisaSound(context: Context): String = Store.paisaSound(context)
    fun setPaisaSound(context: Context, spelling: String) = Store.setPaisaSound(context, spelling)

    /** The preset's sentence with [amount] filled in, for previews. */
    fun sampleSentence(preset: SpeechPreset, amount: String): String {
        val (text, tag) = preset(preset)
        // The preset's own locale tag is passed, so the preview follows that preset rather than
        // the stored language.
        return Speaker.receivedText(text, tag, amount)
    }

    /** The preset matching the stored speech language; English if nothing matches. */
    fun speechPreset(context: Context): SpeechPreset {
        // Only the tag prefix is checked, so "zh-TW" also gives CHINESE. A null or unmatched tag
        // gives ENGLISH.
        val tag = Store.localeTag(context).orEmpty()
        return when {
            tag.startsWith("ne") -> SpeechPreset.NEPALI
            tag.startsWith("zh") -> SpeechPreset.CHINESE
            else -> SpeechPreset.ENGLISH
        }
    }

    /** Low-level entry point for a UI that needs full control of both fields at once - usually just [setSpeechPreset] covers it. */
    fun setCustomSpeech(context: Context, phrase: String, localeTag: String) {
        Store.setSpeech(context, phrase, localeTag)
    }

    /**
     * Which of [localeTag]'s languages this phone has an installed TTS voice for, or
     * null if none does. Nepali also tries Hindi. The callback runs on the main thread.
     */
    fun checkVoice(context: Context, localeTag: String, callback: (String?) -> Unit) {
        // For example, "ne-NP" gives "ne", which tries "ne" and then "hi". A tag without a dash is
        // used whole.
        val lang = localeTag.substringBefore('-')
        val candidates = if (lang == "ne") listOf("ne", "hi") else listOf(lang)
        // The init listener reaches the engine through this captured var. Reading it inside the
        // posted block, with the null check, covers the listener running before the constructor
        // has returned.
        var tts: TextToSpeech? = null
        tts = TextToSpeech(context.applicationContext) { status ->
            Bg.main.post {
                val speech = tts
                var found: String? = null
                if (status == TextToSpeech.SUCCESS && speech != null) {
                    // Prefer the engine's voice list; fall back to isLanguageAvailable
                    // when it cannot be read.
                    val voices = try { speech.voices } catch (e: Exception) { null }
                    for (candidate in candidates) {
                        val installed = if (voices != null)
                            // A voice counts only when its language matches and it is not flagged
                            // as needing a download.
                            voices.any { it.locale.language == candidate && TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in it.features }
                        else speech.isLanguageAvailable(Locale(candidate)) >= TextToSpeech.LANG_AVAILABLE
                        if (installed) { found = candidate; break }
                    }
                }
                // The engine is shut down on every path, including a failed init, before the
                // callback gets the result.
                speech?.shutdown()
                callback(found)
            }
        }
    }

    /** "Test" button: speak the announcement as if [amount] just arrived. */
    fun testAnnounce(context: Context, amount: String = "1500") {
        val app = context.applicationContext
        Bg.pool.execute { Speaker.announce(app, amount) }
    }

    // --- Lifecycle: start/stop the foreground service ---

    /** Start the service (as a foreground service on Android 8+). */
    fun startService(context: Context) {
        // Failures are logged and swallowed, so callers such as activate still store the new role.
        try {
            val intent = Intent(context.applicationContext, SpeakerService::class.java)
            // From Android 8, starting a service this way from the background goes through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.applicationContext.startForegroundService(intent)
            else context.applicationContext.startService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "could not start service", e)
        }
    }

    /** Stop the service. */
    fun stopService(context: Context) {
        try {
            context.applicationContext.stopService(Intent(context.applicationContext, SpeakerService::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "could not stop service", e)
        }
    }

    /** Called when the server stops accepting a role's key. */
    internal fun onAuthRejected(context: Context, role: Role) {
        Log.w(TAG, "server rejected the $role key; forgetting that setup")
        // A layered listener counts as active as well, so a rejected listener key stops the
        // service even when another role is the active one. The role is read again after the
        // session is cleared, and the service comes back only if some role is still active.
        val wasActive = Store.role(context) == role || (role == Role.LISTENER && Store.listening(context))
        if (wasActive) stopService(context)
        Store.clearSession(context, role)
        if (wasActive && Store.role(context) != Role.NONE) startService(context)
        connectionStatus = "Signed out: the server no longer accepts this phone. Set it up again."
    }

    // --- Permissions + phone-specific settings shortcuts ---

    /** RECEIVE_SMS grant state. */
    fun hasSmsPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED

    /** POST_NOTIFICATIONS grant state (always true below Android 13). */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** True when this app is exempt from battery optimization. */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Open the "ignore battery optimization" dialog; the general settings screen is the fallback. */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Open notification-listener access for this app's [PaymentNotificationService],
     * falling back to the full list of notification listeners.
     */
    fun openNotificationAccessSettings(context: Context) {
        // The per-app listener detail screen exists only from Android 11 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val cn = ComponentName(context, PaymentNotificationService::class.java)
                context.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                        .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, cn.flattenToString())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            } catch (_: Exception) {
                // Per-app screen unavailable on this build; the plain list still works.
            }
        }
        context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Whether notification access is currently granted to this app. */
    fun hasNotificationAccess(context: Context): Boolean {
        // This setting holds the enabled listeners as flattened component names separated by
        // colons. If it is unset, access is treated as not granted.
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
        val mine = ComponentName(context, PaymentNotificationService::class.java).flattenToString()
        return enabled.split(":").any { it.equals(mine, ignoreCase = true) }
    }

    // --- Payment apps: the allowlist of notification sources this phone speaks. ---

    /** The current payment-app allowlist. */
    fun paymentApps(context: Context): List<PaymentApp> = Store.paymentApps(context)

    /**
     * Add [packageName] to the allowlist, shown as [name] (or the package name when
     * [name] is blank). An existing entry for the same package is replaced.
     */
    fun addPaymentApp(context: Context, name: String, packageName: String) {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return
        // Packages are matched exactly after trimming, unlike senders, which are matched by key.
        val without = Store.paymentApps(context).filterNot { it.packageName == pkg }
        val app = PaymentApp(name.trim().ifEmpty { pkg }, pkg)
        Store.setPaymentApps(context, without + app)
    }

    /** Remove [packageName] from the allowlist. */
    fun removePaymentApp(context: Context, packageName: String) {
        Store.setPaymentApps(context, Store.paymentApps(context).filterNot { it.packageName == packageName })
    }

    /**
     * Apps recently seen on this phone, minus allowlisted apps — [recentlySeenSenders]'s
     * twin, for one-tap adds.
     */
    fun recentlySeenApps(context: Context): List<SeenApp> {
        val allowed = Store.paymentApps(context).map { it.packageName }.toSet()
        val arr = Store.seenApps(context)
        val raw = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(SeenApp(o.optString("pkg"), o.optString("name"), o.optString("amount"), o.optLong("ts")))
            }
        }
        return raw.filterNot { it.packageName in allowed }
    }

    // --- Owner session ---

    /** The Owner's server URL and key; throws if Owner is not set up. */
    internal fun session(ctx: Context): Pair<String, String> {
        val baseUrl = Store.serverUrl(ctx, Role.OWNER)
        val key = Store.token(ctx, Role.OWNER)
        // Both the URL and the key must be stored. Either one missing throws.
        if (baseUrl == null || key == null) throw ApiException("Set up Owner first")
        return baseUrl to key
    }

    // --- Access ---

    /** Last known access verdict, if this phone has asked before. */
    fun accessInfo(context: Context): AccessInfo? = Access.cached(context)

    /** Is using allowed right now? */
    fun hasAccess(context: Context): Boolean = Access.allowed(context)

    /** Is a paid period running? */
    fun hasPaidAccess(context: Context): Boolean = Access.paidAllowed(context)

    /** This phone's access identity. */
    fun phoneId(context: Context): String? = Access.phoneId(context)

    /** Ask the server for this phone's access verdict. */
    fun checkAccess(context: Context, callback: ApiCallback<AccessInfo>) {
        val app = context.applicationContext
        Bg.run(callback, CheckAccessAction(app))
    }

    /** Start the trial for this phone. */
    fun startTrial(context: Context, callback: ApiCallback<AccessInfo>) {
        val app = context.applicationContext
        Bg.run(callback, StartTrialCall(app))
    }

    /** Ask the server to prepare a payment for [plan]. */
    fun requestPayment(context: Context, plan: String, callback: ApiCallback<AccessInfo>) {
        val app = context.applicationContext
        Bg.run(callback, RequestPaymentCall(app, plan))
    }

    /** Redeem an invite code on this phone. */
    fun applyInviteCode(context: Context, code: String, callback: ApiCallback<AccessInfo>) {
        val app = context.applicationContext
        Bg.run(callback, ApplyInviteCodeAction(app, code))
    }

    /** Sign in with a Google ID token. */
    fun signInWithGoogle(context: Context, idToken: String, callback: ApiCallback<AccessInfo>) {
        val app = context.applicationContext
        Bg.run(callback, SignInWithGoogleCall(app, idToken))
    }

    /** Cancel a pending payment request. */
    fun cancelPayment(context: Context, callback: ApiCallback<AccessInfo>) {
        val app = context.applicationContext
        Bg.run(callback, CancelPaymentAction(app))
    }

    /** Fetch the payment QR image for [method] from the server. */
    fun loadPaymentQr(context: Context, method: String, callback: ApiCallback<ByteArray>) {
        val app = context.applicationContext
        Bg.run(callback, LoadPaymentQrAction(app, method))
    }

    /** Admin request to the server. Needs the admin key. */
    fun adminRequest(
        context: Context,
        adminKey: String,
        method: String,
        path: String,
        body: JSONObject?,
        callback: ApiCallback<JSONObject>
    ) {
        val app = context.applicationContext
        Bg.run(callback, AdminRequestAction(app, method, path, body, adminKey))
    }

    fun renameDevice(context: Context, deviceId: String, name: String, callback: ApiCallback<String>) {
        val app = context.applicationContext
        Bg.run(callback, RenameDeviceCall(app, deviceId, name))
    }

    fun setDeviceShareSent(context: Context, deviceId: String, on: Boolean, callback: ApiCallback<Boolean>) {
        val app = context.applicationContext
        Bg.run(callback, SetDeviceShareSentCall(app, deviceId, on))
    }

    fun removeDevice(context: Context, deviceId: String, callback: ApiCallback<Boolean>) {
        val app = context.applicationContext
        Bg.run(callback, RemoveDeviceCall(app, deviceId))
    }

}
