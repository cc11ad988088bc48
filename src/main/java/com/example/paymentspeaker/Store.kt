package com.example.paymentspeaker

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Store {
    private const val FILE = "payment_speaker_sdk"
    /**
     * This is the most history rows kept.
     */
    const val HISTORY_SIZE = 3000
    /**
     * Rows older than this many days are dropped on the next add.
     */
    const val HISTORY_DAYS = 31

    private fun p(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---------------- Role & setup ----------------

    /** This install's active role. */
    fun role(ctx: Context): Role {
        // Reading the role first moves any single-credential layout into the per-role keys.
        migrate(ctx)
        return try {
            // A stored name that no longer matches a Role constant makes valueOf throw, which
            // yields NONE.
            Role.valueOf(p(ctx).getString("role", Role.NONE.name) ?: Role.NONE.name)
        } catch (_: Exception) {
            Role.NONE
        }
    }

    fun setRole(ctx: Context, role: Role) {
        p(ctx).edit().putString("role", role.name).apply()
    }

    /**
     * Per-role credentials live under their own prefixed keys so the owner and
     * listener setups of one dual-role phone never share a token.
     */
    private fun prefix(role: Role): String? = when (role) {
        Role.OWNER -> "owner."
        Role.LISTENER -> "assoc."
        else -> null
    }

    /** Setup state of a given role, independent of the active role. */
    fun isSetUp(ctx: Context, role: Role): Boolean =
        when (role) {
            // Standalone mode needs no server at all.
            Role.STANDALONE -> true
            // Other roles count as set up exactly when their token is stored. The server URL is
            // not checked.
            Role.NONE -> false
            else -> token(ctx, role) != null
        }

    fun serverUrl(ctx: Context, role: Role): String? =
        prefix(role)?.let { p(ctx).getString("${it}server", null) }

    fun token(ctx: Context, role: Role): String? =
        prefix(role)?.let { p(ctx).getString("${it}token", null) }

    fun deviceId(ctx: Context, role: Role): String? =
        prefix(role)?.let { p(ctx).getString("${it}deviceId", null) }

    fun groupName(ctx: Context, role: Role): String? =
        prefix(role)?.let { p(ctx).getString("${it}groupName", null) }

    // Convenience readers for the active role.
    fun serverUrl(ctx: Context): String? = serverUrl(ctx, role(ctx))
    fun token(ctx: Context): String? = token(ctx, role(ctx))
    fun deviceId(ctx: Context): String? = deviceId(ctx, role(ctx))
    fun groupName(ctx: Context): String? = groupName(ctx, role(ctx))

    /**
     * Whether a phone whose active role is OWNER or STANDALONE also listens on
     * its installed listener association. Turning it off keeps that
     * association's session.
     */
    fun alsoListen(ctx: Context): Boolean = p(ctx).getBoolean("alsoListen", false)

    fun setAlsoListen(ctx: Context, on: Boolean) =
        p(ctx).edit().putBoolean("alsoListen", on).apply()

    /**
     * Whether new sales should be announced on THIS phone: either the active
     * role is LISTENER, or an installed listener association is enabled via
     * [alsoListen] on an OWNER or STANDALONE phone.
     */
    fun listening(ctx: Context): Boolean {
        val r = role(ctx)
        // An active LISTENER listens regardless of [alsoListen].
        return r == Role.LISTENER ||
                (alsoListen(ctx) && (r == Role.OWNER || r == Role.STANDALONE) &&
                        isSetUp(ctx, Role.LISTENER))
    }

    /**
     * Persist a finished setup without disturbing credentials installed under
     * the other role. A listener setup on a phone already acting as OWNER or
     * STANDALONE only enables [alsoListen]; otherwise the saved role becomes
     * the active one.
     */
    fun saveSession(
        ctx: Context, role: Role, server: String, token: String,
        deviceId: String?, groupName: String?,
    ) {
        // STANDALONE and NONE have no credential keys, so saving them changes nothing, not even
        // the active role.
        val pre = prefix(role) ?: return
        val active = role(ctx)
        val e = p(ctx).edit()
        when {
            // The active role stays OWNER or STANDALONE. Only [alsoListen] turns on, so announcing
            // starts on the existing setup.
            role == Role.LISTENER &&
                    (active == Role.OWNER || active == Role.STANDALONE) ->
                // Begin sharing on the installed business setup.
                e.putBoolean("alsoListen", true)
            else -> {
                e.putString("role", role.name)
                // Keep a previously active listener association listening.
                if (role != Role.LISTENER && active == Role.LISTENER) {
                    // This turns an OWNER setup on a listening phone into OWNER plus alsoListen,
                    // so sales keep being announced.
                    e.putBoolean("alsoListen", true)
                }
            }
        }
        // Android's putString with a null value removes the key, so a null deviceId or groupName
        // clears any older value.
        e.putString("${pre}server", server)
            .putString("${pre}token", token)
            .putString("${pre}deviceId", deviceId)
            .putString("${pre}groupName", groupName)
        // A new listener association starts its sequence from 0 rather than from another
        // association's position.
        if (role == Role.LISTENER) e.putLong("lastSeq", 0L)
        // A fresh owner setup starts with an empty send queue.
        if (role == Role.OWNER) e.putString("outbox", "[]")
        e.apply()
    }

    /**
     * Remove one role's credentials entirely. [alsoListen] turns off when the
     * listener association is removed or when the active role is cleared.
     */
    fun clearSession(ctx: Context, role: Role) {
        val pre = prefix(role) ?: return
        val e = p(ctx).edit()
            .remove("${pre}server").remove("${pre}token")
            .remove("${pre}deviceId").remove("${pre}groupName")
        if (role == Role.LISTENER) e.putLong("lastSeq", 0L)
        if (role == Role.OWNER) e.putString("outbox", "[]")
        if (role(ctx) == role) {
            // listening() still reads the stored state, because this edit is not applied yet.
            // Clearing an active OWNER whose listener association is enabled promotes the phone to
            // LISTENER; every other case falls back to NONE.
            e.putString("role", if (role == Role.LISTENER || !listening(ctx)) {
                Role.NONE.name
            } else {
                Role.LISTENER.name
            })
        }
        // Turning this off here is always right. Either the association is gone, or the active
        // role just became NONE or LISTENER, and LISTENER listens without the flag. role(ctx)
        // still returns the pre-clear role.
        if (role == Role.LISTENER || role(ctx) == role) e.putBoolean("alsoListen", false)
        e.apply()
    }

    /**
     * Migration from the single-credential layout into the per-role layout:
     * the installed token becomes owner/assoc per the old `role` key, and the
     * globals are cleared.
     */
    private fun migrate(ctx: Context) {
        val sp = p(ctx)
        // This runs on every role() call. It returns at once after the first migration, because
        // the global "token" key is removed below.
        val token = sp.getString("token", null) ?: return
        val old = try {
            Role.valueOf(sp.getString("role", Role.NONE.name) ?: Role.NONE.name)
        } catch (_: Exception) {
            Role.NONE
        }
        val e = sp.edit()
        // An old role with no prefix (NONE, STANDALONE or unparseable) keeps no credentials, but
        // the globals are still removed. The "role" key itself is left as it was.
        prefix(old)?.let { pre ->
            e.putString("${pre}server", sp.getString("server", null))
                .putString("${pre}token", token)
                .putString("${pre}deviceId", sp.getString("deviceId", null))
                .putString("${pre}groupName", sp.getString("groupName", null))
        }
        e.remove("server").remove("token").remove("deviceId").remove("groupName").apply()
    }

    fun serverOverride(ctx: Context): String? = p(ctx).getString("serverOverride", null)
    fun setServerOverride(ctx: Context, url: String?) =
        p(ctx).edit().putString("serverOverride", url).apply()

    fun signupKeyOverride(ctx: Context): String? = p(ctx).getString("signupKeyOverride", null)
    fun setSignupKeyOverride(ctx: Context, key: String?) =
        p(ctx).edit().putString("signupKeyOverride", key).apply()

    // ---------------- History & seen senders ----------------

    fun history(ctx: Context): JSONArray =
        try {
            JSONArray(p(ctx).getString("history", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }

    /**
     * Same reason as addSeenSender: concurrent adds must not overwrite each other.
     */
    @Synchronized
    fun addHistory(ctx: Context, o: JSONObject) {
        val old = history(ctx)
        val next = JSONArray()
        next.put(o)
        // The 24L forces Long math. 31 * 86,400,000 = 2,678,400,000 ms, which overflows Int (max
        // 2,147,483,647).
        val cutoff = System.currentTimeMillis() - HISTORY_DAYS * 24L * 60 * 60 * 1000
        // The new row takes slot 0, so at most HISTORY_SIZE - 1 old rows are scanned and the total
        // never exceeds HISTORY_SIZE. Rows dropped by age do not free extra slots.
        for (i in 0 until minOf(old.length(), HISTORY_SIZE - 1)) {
            val row = old.optJSONObject(i) ?: continue
            // Rows without a numeric "ts" read as 0 and are dropped. The newly added row is never
            // age-checked.
            if (row.optLong("ts") >= cutoff) next.put(row)
        }
        p(ctx).edit().putString("history", next.toString()).apply()
    }

    fun seenSenders(ctx: Context): JSONArray =
        try {
            JSONArray(p(ctx).getString("seenSenders", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }

    /**
     * Serialises the read-modify-write within this process, so two concurrent adds do not drop
     * each other's row.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun addSeenSender(ctx: Context, address: String, amount: String, ts: Long) {
        val key = SenderMatcher.key(address)
        val old = seenSenders(ctx)
        val next = JSONArray()
            .put(JSONObject().put("address", address).put("amount", amount).put("ts", ts))
        // A non-object row makes getJSONObject throw, and nothing is written.
        for (i in 0 until old.length()) {
            val row = old.getJSONObject(i)
            // Newest first, one row per sender key, at most 10 rows including the new one.
            // Re-adding a sender moves it to the front.
            if (SenderMatcher.key(row.optString("address")) != key && next.length() < 10) {
                next.put(row)
            }
        }
        p(ctx).edit().putString("seenSenders", next.toString()).apply()
    }


    fun clearHistory(ctx: Context) {
        // Payment apps and sender settings are kept; only recorded activity is reset.
        p(ctx).edit()
            .putString("history", "[]")
            .putString("seenSenders", "[]")
            .putString("seenApps", "[]")
            .apply()
    }

    // ---------------- Payment apps ----------------

    fun paymentApps(ctx: Context): List<PaymentApp> = try {
        // One malformed element empties the whole list, because the catch covers every element.
        val arr = JSONArray(p(ctx).getString("paymentApps", "[]"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            PaymentApp(o.optString("name"), o.optString("pkg"))
        }.filter { it.packageName.isNotBlank() }
    } catch (_: Exception) {
        emptyList()
    }

    fun setPaymentApps(ctx: Context, list: List<PaymentApp>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("name", it.name).put("pkg", it.packageName)) }
        p(ctx).edit().putString("paymentApps", arr.toString()).apply()
    }

    fun seenApps(ctx: Context): JSONArray =
        try {
            JSONArray(p(ctx).getString("seenApps", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }

    @Synchronized
    @Throws(JSONException::class)
    fun addSeenApp(ctx: Context, pkg: String, name: String, amount: String, ts: Long) {
        val old = seenApps(ctx)
        val next = JSONArray()
            .put(JSONObject().put("pkg", pkg).put("name", name)
                .put("amount", amount).put("ts", ts))
        for (i in 0 until old.length()) {
            val row = old.getJSONObject(i)
            // Same rule as seen senders, keyed by package name: newest first, at most 10 rows.
            if (row.optString("pkg") != pkg && next.length() < 10) next.put(row)
        }
        p(ctx).edit().putString("seenApps", next.toString()).apply()
    }

    fun lastSeq(ctx: Context) = p(ctx).getLong("lastSeq", 0)
    fun setLastSeq(ctx: Context, seq: Long) = p(ctx).edit().putLong("lastSeq", seq).apply()

    // ---------------- Sender names & addresses ----------------

    /** [SmsSender.name] is the display name; [SmsSender.address] is the sender ID
     *  matched against incoming SMS. */
    fun senders(ctx: Context): List<SmsSender> {
        val json = p(ctx).getString("senderList", null)
        if (json == null) {
            // Fall back to the legacy flat address list.
            return (p(ctx).getString("senders", "") ?: "").split(",", "\n", ";")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { SmsSender(it, it) }
        }
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                SmsSender(o.optString("name", ""), o.optString("address", ""))
            }.filter { it.address.isNotBlank() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun setSenders(ctx: Context, list: List<SmsSender>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("name", it.name).put("address", it.address))
        }
        // Dropping the legacy key means the flat-list fallback is never read again once a list is
        // saved.
        p(ctx).edit().putString("senderList", arr.toString()).remove("senders").apply()
    }

    // ---------------- Access code & fallback phone ----------------

    fun accessJson(ctx: Context): String? = p(ctx).getString("access", null)
    fun setAccessJson(ctx: Context, json: String) =
        p(ctx).edit().putString("access", json).apply()

    /** Cached ID of the fallback phone. */
    fun fallbackPhoneId(ctx: Context): String? = p(ctx).getString("phoneId", null)
    fun setFallbackPhoneId(ctx: Context, id: String) =
        p(ctx).edit().putString("phoneId", id).apply()

    /** Last day a reminder was given. */
    fun lastReminderDay(ctx: Context) = p(ctx).getInt("reminderDay", 0)
    fun setLastReminderDay(ctx: Context, day: Int) =
        p(ctx).edit().putInt("reminderDay", day).apply()

    /** Selected paisa sound; defaults to the first of [PaymentSpeaker.PAISA_SOUNDS]. */
    fun paisaSound(ctx: Context): String =
        p(ctx).getString("paisaSound", null) ?: PaymentSpeaker.PAISA_SOUNDS[0]

    fun setPaisaSound(ctx: Context, v: String) =
        p(ctx).edit().putString("paisaSound", v).apply()

    /** Whether the install link has already been shared. */
    fun shareSent(ctx: Context): Boolean = p(ctx).getBoolean("shareSent", false)
    fun setShareSent(ctx: Context, on: Boolean) =
        p(ctx).edit().putBoolean("shareSent", on).apply()

    // ---------------- Announcements ----------------

    /** Last fetched announcement list (JSON array). */
    fun announcementsJson(ctx: Context): String =
        p(ctx).getString("annList", "[]") ?: "[]"

    fun setAnnouncementsJson(ctx: Context, v: String) =
        p(ctx).edit()
            .putString("annList", v)
            .putLong("annAt", System.currentTimeMillis())
            .apply()

    /** When the list was last fetched. */
    fun announcementCheckedAt(ctx: Context): Long = p(ctx).getLong("annAt", 0)

    /** Announcement IDs recorded under [key]. */
    fun announcementIds(ctx: Context, key: String): Set<String> =
        p(ctx).getStringSet(key, emptySet()) ?: emptySet()

    fun addAnnouncementIds(ctx: Context, key: String, ids: Collection<String>) =
        p(ctx).edit().putStringSet(key, (announcementIds(ctx, key) + ids).toSet()).apply()

    // ---------------- Announcement settings ----------------

    /** What to speak; defaults to "received". */
    fun speakWhat(ctx: Context): String = p(ctx).getString("speakWhat", "received") ?: "received"
    fun setSpeakWhat(ctx: Context, v: String) =
        p(ctx).edit().putString("speakWhat", v).apply()

    /** In-app speaker switch. */
    fun speakerOn(ctx: Context): Boolean = p(ctx).getBoolean("speakerOn", true)
    fun setSpeakerOn(ctx: Context, v: Boolean) =
        p(ctx).edit().putBoolean("speakerOn", v).apply()

    /** Whether locally detected sales are also spoken. */
    fun speakLocal(ctx: Context): Boolean = p(ctx).getBoolean("speakLocal", true)
    fun setSpeakLocal(ctx: Context, v: Boolean) =
        p(ctx).edit().putBoolean("speakLocal", v).apply()

    /** The spoken-sentence template. Null until one has been stored. */
    fun phrase(ctx: Context): String? = p(ctx).getString("phrase", null)

    /** BCP-47 tag of the phrase's own language. Null until one has been stored. */
    fun localeTag(ctx: Context): String? = p(ctx).getString("locale", null)

    /** Stores phrase and locale together in one edit. */
    fun setSpeech(ctx: Context, phrase: String?, localeTag: String?) =
        p(ctx).edit().putString("phrase", phrase).putString("locale", localeTag).apply()

    // ---------------- Outgoing message outbox ----------------

    /** Owner-side send queue. */
    fun outbox(ctx: Context): JSONArray =
        try {
            JSONArray(p(ctx).getString("outbox", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }

    fun setOutbox(ctx: Context, a: JSONArray) =
        p(ctx).edit().putString("outbox", a.toString()).apply()
}
