/*
 * Shared helpers for the Robolectric tests: a local StubServer started on first use and shared by
 * all of them, the app context, a wait loop that keeps the main looper running, a bridge from
 * callback calls to return values, an access verdict that lets payments through, and a reader for
 * what the speech engine has said.
 */
package com.example.paymentspeaker

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.example.paymentspeaker.stub.StubServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** What the Robolectric tests share: the server stand-in on loopback, waiting, an allowing verdict. */
object TestSupport {
    /** The stand-in takes, as its start setting, the admin key value that the app's admin pages send. */
    const val ADMIN_KEY = "ADMIN_KEY_PLACEHOLDER"

    /**
     * Port 0 lets the system pick a free port, and the lazy start means the server is created once
     * and then shared.
     */
    val server: StubServer by lazy { StubServer(0, ADMIN_KEY).start().also { it.trustIt() } }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Points the app at the stand-in through its own setting. */
    fun useServer(): String {
        PaymentSpeaker.setServerUrlOverride(app, server.url)
        return server.url
    }

    /** Only a test writes an allowing verdict into the app's store. */
    fun allow() = Store.setAccessJson(app, JSONObject().put("state", "active").put("checkedAt", System.currentTimeMillis()).toString())

    /**
     * Polls the condition, running the main looper's queued work between 10 ms sleeps so callbacks
     * posted from background work can land. It throws "timed out" once the deadline passes, and
     * one last idle runs anything posted after the condition became true.
     */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs a library call and waits for its callback on the main looper. */
    fun <T> await(call: (ApiCallback<T>) -> Unit): Pair<T?, String?> {
        // A null pair means the callback has not come yet, and the pair itself can hold a null
        // value and a null error.
        var out: Pair<T?, String?>? = null
        call { value, error -> out = value to error }
        waitUntil { out != null }
        return out!!
    }

    /** What the newest speech engine has spoken; Robolectric's engine is made ready here, as a phone's would be. */
    fun spoken(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        // The init callback is sent on every call, so an engine created after the last check is
        // also ready.
        shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).spokenTextList
    }
}
