package com.example.paymentspeaker

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-order delivery queue of payment events (JSON objects, oldest first),
 * persisted as a single JSON array and drained strictly FIFO.
 */
internal object Outbox {
    // One day.
    private const val OUTBOX_MAX_AGE_MS = 24L * 60 * 60 * 1000
    private val lock = Any()
    private val flushing = AtomicBoolean(false)

    /**
     * Every read-modify-write of the stored array holds `lock`, so concurrent adds and removes
     * don't lose entries.
     */
    fun add(ctx: Context, e: JSONObject) = synchronized(lock) {
        val a = Store.outbox(ctx)
        a.put(e)
        Store.setOutbox(ctx, a)
    }

    fun size(ctx: Context): Int = synchronized(lock) { Store.outbox(ctx).length() }

    private fun peek(ctx: Context): JSONObject? = synchronized(lock) {
        val a = Store.outbox(ctx)
        if (a.length() == 0) null else a.getJSONObject(0)
    }

    private fun remove(ctx: Context, eventId: String) = synchronized(lock) {
        val a = Store.outbox(ctx)
        val kept = JSONArray()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            if (o.optString("eventId") != eventId) kept.put(o)
        }
        Store.setOutbox(ctx, kept)
    }

    /** Drain until the queue is empty or the head hits a retryable error. */
    fun flush(ctx: Context) {
        // Only one flush runs at a time. A concurrent call returns at once instead of waiting.
        if (!flushing.compareAndSet(false, true)) return
        try {
            if (Store.role(ctx) != Role.OWNER) return
            val server = Store.serverUrl(ctx) ?: return
            val token = Store.token(ctx) ?: return
            while (true) {
                // The queue is re-read on each pass, so events added during a flush are sent in
                // the same run.
                val e = peek(ctx) ?: break
                val eventId = e.optString("eventId")
                // Drop events too old to still be relevant.
                if (System.currentTimeMillis() - e.optLong("ts") > OUTBOX_MAX_AGE_MS) {
                    remove(ctx, eventId)
                    continue
                }
                val result = try {
                    Http.call("POST", "$server/v1/events", token, e)
                } catch (t: Exception) {
                    break // network down - NEVER drop, retry later
                }
                when {
                    // Removal matches by eventId, so every queued copy with that id goes.
                    result.code in 200..299 -> remove(ctx, eventId)
                    // Auth rejected: keep the event queued and report the rejection.
                    result.code == 401 || result.code == 403 -> {
                        PaymentSpeaker.onAuthRejected(ctx, Role.OWNER)
                        break
                    }
                    result.code == 429 || result.code >= 500 -> break // retry later
                    else -> remove(ctx, eventId) // other 4xx: drop to avoid a poison head
                }
            }
        } finally {
            // Reset in finally so an early return or exception never leaves flushing blocked.
            flushing.set(false)
        }
    }
}
