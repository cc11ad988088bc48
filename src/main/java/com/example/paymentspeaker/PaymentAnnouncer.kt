package com.example.paymentspeaker

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks through Android's TextToSpeech. Text asked for before the engine is ready waits and is
 * spoken once it is.
 */
class PaymentAnnouncer(context: Context) {

    private class Line(val text: String, val localeTag: String, val times: Int, val fallback: String?)

    private val waiting = mutableListOf<Line>()
    private var ready = false
    private var utterances = 0
    private val tts = TextToSpeech(context) { status -> onInit(status) }

    /**
     * Speaks [text] [repeat] times in the language of [localeTag]; where the engine has no voice for
     * it, speaks [fallback] (English) instead when one is given.
     */
    @Synchronized
    fun say(text: String, localeTag: String, repeat: Int, fallback: String?) {
        val line = Line(text, localeTag, repeat, fallback)
        if (ready) speak(line) else waiting.add(line)
    }

    @Synchronized
    fun shutdown() {
        ready = false
        waiting.clear()
        tts.shutdown()
    }

    @Synchronized
    private fun onInit(status: Int) {
        // A failed engine drops what was waiting.
        ready = status == TextToSpeech.SUCCESS
        if (ready) waiting.forEach { speak(it) }
        waiting.clear()
    }

    private fun speak(line: Line) {
        val result = tts.setLanguage(Locale.forLanguageTag(line.localeTag))
        val noVoice = result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED
        val text = if (noVoice && line.fallback != null) {
            tts.setLanguage(Locale.ENGLISH)
            line.fallback
        } else line.text
        repeat(line.times) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "payment-${++utterances}")
        }
    }
}
