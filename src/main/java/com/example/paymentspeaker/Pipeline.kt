package com.example.paymentspeaker

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import org.json.JSONObject

/** The one place a payment message becomes a spoken announcement. */
object Pipeline {

    private const val TAG = "PaymentSpeaker"
    private val recent = LinkedHashMap<String, Long>()   // dedup: id -> first-seen ms

    /** Window for collapsing the same payment's SMS + push into one event. */
    private const val CROSS_SOURCE_WINDOW_MS = 90_000L

    /** amount -> (source, seenAt). */
    private val recentAmounts = HashMap<String, Pair<String, Long>>()

    fun handleText(
        ctx: Context, source: String, sender: String, text: String, idSeed: Long,
        onDone: (() -> Unit)? = null,
    ) {
        val app = ctx.applicationContext
        // Exceptions are caught so one bad message cannot escape the pool task, and onDone runs
        // even after an early return.
        Bg.pool.execute {   // get off the UI thread
            try { process(app, source, sender, text, idSeed) }
            catch (e: Exception) { Log.w(TAG, "failed to process message", e) }
            finally { onDone?.invoke() }
        }
    }

    private fun process(
        ctx: Context, source: String, sender: String, text: String, idSeed: Long,
    ) {
        val role = Store.role(ctx)
        // NONE and LISTENER phones stop here, so only OWNER and STANDALONE phones record, speak or
        // post events.
        if (role != Role.OWNER && role != Role.STANDALONE) return        // listeners don't produce

        if (!Access.allowed(ctx)) return

        val cfg = PaymentSpeaker.config
        val customParser = cfg.customParser
        // "What to announce" decides only what is spoken; received amounts are always parsed.
        val what = Store.speakWhat(ctx)
        val amount = when {
            customParser != null -> customParser(text)          // integrator owns everything
            else -> AmountParser.parseCredited(text, cfg.creditKeywords, cfg.ignoreKeywords)
        }

        // A message without a received amount may be a money send. handleSent records
        // it and speaks it unless only received payments are announced.
        if (amount == null) {
            // Sent payments are spoken unless the setting is "received".
            val speakSent = what != "received"
            handleSent(ctx, role, sender, text, idSeed, source, speakSent)
            return
        }

        // App ids leave out idSeed, so the same sender and text hash to the same id. Other sources
        // include idSeed, so repeated identical texts stay distinct. Only 40 of the 64 hex
        // characters are kept.
        val eventId = sha256((if (source == "app") sender else "$sender|$idSeed") + "|" + text).take(40)
        // The exact-duplicate check runs first, so a repeat returns before it can refresh the
        // cross-source entry for this amount.
        if (isDuplicate(eventId, cfg.dedupWindowMs)) return
        if (sameAmountFromOtherSource(amount, source)) return           // same payment via SMS + push

        if (PaymentSpeaker.debugLogging) Log.d(TAG, "payment $amount from $sender")
        // Read once so history, the outbox and the dispatched event share one timestamp.
        val firedAt = System.currentTimeMillis()
        val who = senderLabel(ctx, sender)
        val postChime = PaymentNotifier.show(ctx, amount, who)
        val shop = if (role == Role.OWNER) (Store.groupName(ctx, Role.OWNER) ?: "My shop") else "This phone"
        recordPayment(ctx, amount, who, source, firedAt, shop = shop)
        // STANDALONE speaks whenever the speaker is on. OWNER also needs speakLocal. Received
        // payments stay silent when only sent payments are announced.
        if (what != "sent" && Store.speakerOn(ctx) && (role == Role.STANDALONE || Store.speakLocal(ctx))) {
            PaymentNotifier.chimeThenWait(postChime)
            Speaker.announce(ctx, amount)
        }
        if (role == Role.OWNER) {
            Outbox.add(ctx, JSONObject().put("eventId", eventId).put("amount", amount)
                .put("sender", who.take(40)).put("ts", firedAt))
            Outbox.flush(ctx)
        }
        PaymentSpeaker.dispatch(PaymentEvent(source, sender, amount, text, firedAt))
    }

    /**
     * Handle a non-payment inbound message: if it looks like an outgoing money
     * send, record it as an outgoing entry, announce it when [speak], and
     * dispatch it. Heuristic debit detection; never speaks what it can't see
     * an amount in.
     */
    private fun handleSent(
        ctx: Context,
        role: Role,
        sender: String,
        text: String,
        idSeed: Long,
        source: String,
        speak: Boolean,
    ) {
        val cfg = PaymentSpeaker.config
        // Debit keywords are removed from the ignore list so they cannot cancel the keywords being
        // matched.
        val debitIgnores = cfg.ignoreKeywords - PaymentSpeakerConfig.DEFAULT_DEBIT_KEYWORDS.toSet()
        val amount = AmountParser.parseCredited(
            text, PaymentSpeakerConfig.DEFAULT_DEBIT_KEYWORDS, debitIgnores
        ) ?: return

        // The "sent|" prefix keeps outgoing ids apart from received ids in the shared dedup map.
        val eventId = sha256((if (source == "app") sender else "$sender|$idSeed") + "|" + text)
            .take(40).let { "sent|$it" }
        if (isDuplicate(eventId, cfg.dedupWindowMs)) return

        val shop = if (role == Role.OWNER) (Store.groupName(ctx, Role.OWNER) ?: "My shop") else "This phone"
        val who = senderLabel(ctx, sender)
        val postChime = PaymentNotifier.show(ctx, amount, who, asAssociate = false, sent = true)
        val firedAt = System.currentTimeMillis()
        recordPayment(ctx, amount, who, source, firedAt, shop = shop, sent = true)
        if (speak && Store.speakerOn(ctx)) {
            PaymentNotifier.chimeThenWait(postChime)
            Speaker.announceSent(ctx, amount)
        }
        if (role == Role.OWNER) {
            Outbox.add(ctx, JSONObject().put("eventId", eventId).put("amount", amount)
                .put("sender", who.take(40)).put("ts", System.currentTimeMillis())
                .put("out", true))
            Outbox.flush(ctx)
        }
        PaymentSpeaker.dispatch(PaymentEvent(source, sender, amount, text, System.currentTimeMillis()))
    }

    /**
     * Returns true when the same amount already fired recently from the OTHER
     * source (a same-event arrival as SMS + push), and we should skip.
     */
    private fun sameAmountFromOtherSource(amount: String, source: String): Boolean =
        synchronized(recentAmounts) {
            val now = System.currentTimeMillis()
            // Entries older than 90 s are pruned before the lookup. Any two equal amounts from
            // different sources inside the window count as one payment.
            recentAmounts.entries.removeAll { now - it.value.second > CROSS_SOURCE_WINDOW_MS }
            val prev = recentAmounts[amount]
            if (prev != null && prev.first != source) {
                true // SMS + push of the same payment: skip the duplicate
            } else {
                // A repeat from the same source overwrites seenAt, which restarts its 90 s window.
                recentAmounts[amount] = source to now
                false
            }
        }

    /** Records an app a payment appears from, together with the parsed amount. */
    fun noteSeenApp(ctx: Context, pkg: String, name: String, text: String) {
        val app = ctx.applicationContext
        Bg.pool.execute {
            try {
                val cfg = PaymentSpeaker.config
                val payment = AmountParser.parseCredited(text, cfg.creditKeywords, cfg.ignoreKeywords)
                // Only apps whose text parses as a received amount are recorded.
                if (payment != null) Store.addSeenApp(app, pkg, name, payment, System.currentTimeMillis())
            } catch (e: Exception) { Log.w(TAG, "failed to note app", e) }
        }
    }

    private fun isDuplicate(id: String, windowMs: Long): Boolean = synchronized(recent) {
        val now = System.currentTimeMillis()
        recent.entries.removeAll { now - it.value > windowMs }
        // The first-seen time is kept, so repeats do not extend the window. An entry exactly
        // windowMs old still counts as a duplicate.
        if (recent.containsKey(id)) true else { recent[id] = now; false }
    }

    /** Sender allow-list check against the addresses of the stored senders. */
    fun senderAllowed(ctx: Context, sender: String): Boolean =
        SenderMatcher.allowed(sender, Store.senders(ctx).map { it.address })

    /** The name of the first stored sender matching [sender], or [sender] itself
     *  when there is none or its name is blank. */
    fun senderLabel(ctx: Context, sender: String): String {
        val label = Store.senders(ctx).firstOrNull { SenderMatcher.matches(sender, it.address) }?.name
        return if (label.isNullOrBlank()) sender else label
    }

    /** Append an event to the on-phone history. */
    fun recordPayment(
        ctx: Context, amount: String, senderName: String, source: String, ts: Long,
        late: Boolean = false, shop: String = "", asAssociate: Boolean = false,
        sent: Boolean = false,
    ) {
        Store.addHistory(
            ctx,
            JSONObject().put("amount", amount).put("sender", senderName).put("source", source)
                .put("ts", ts).put("late", late).put("shop", shop).put("assoc", asAssociate)
                .put("out", sent),
        )
    }

    /** Records a sender that was not allowed, together with the amount, but only
     *  when the message carried a payment. */
    fun noteBlockedSender(ctx: Context, sender: String, text: String, onDone: () -> Unit) {
        val app = ctx.applicationContext
        Bg.pool.execute {
            try {
                val cfg = PaymentSpeaker.config
                val payment = AmountParser.parseCredited(text, cfg.creditKeywords, cfg.ignoreKeywords)
                // Blank senders are never stored. onDone runs in every case.
                if (payment != null && sender.isNotBlank())
                    Store.addSeenSender(app, sender, payment, System.currentTimeMillis())
            } catch (e: Exception) {
                Log.w(TAG, "failed to note sender", e)
            } finally {
                onDone()
            }
        }
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
