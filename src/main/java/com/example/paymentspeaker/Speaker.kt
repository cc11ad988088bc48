package com.example.paymentspeaker

import android.content.Context

/**
 * Composes the spoken phrase from the saved template + language and hands it to [PaymentAnnouncer].
 * The announcer is kept process-wide in this object and built on first use.
 */
object Speaker {

    // Shared announcer, created lazily and released by [shutdown].
    private var announcer: PaymentAnnouncer? = null

    /**
     * A received amount in the chosen language. When a paisa part is present the text splits into rupees +
     * paisa with the unit words in that language; otherwise the rupees are substituted into [template].
     */
    fun receivedText(template: String, tag: String, amount: String, paisaWord: String = "paisa"): String {
        val (r, p) = AmountParser.rupeesAndPaisa(amount)
        return if (p == null) {
            // Only this branch uses the template. With paisa, the fixed per-language wording
            // replaces it.
            template.replace("{amount}", r)
        } else if (tag.startsWith("ne")) {
            "$r रुपैयाँ, $p पैसा प्राप्त भयो"
        } else if (tag.startsWith("zh")) {
            "收到" + r + "卢比" + p + "派萨"
        } else {
            "$r ${rupeeWord(r)} $p $paisaWord received"
        }
    }

    /**
     * The SENT announcement in [tag]. It never includes a recipient name, only the amount.
     */
    fun sentText(tag: String, amount: String, paisaWord: String = "paisa"): String {
        val (r, p) = AmountParser.rupeesAndPaisa(amount)
        return when {
            // With r "500" and p "50" this speaks "500 रुपैयाँ, 50 पैसा तिरियो". Without paisa the
            // clause is left out.
            tag.startsWith("ne") -> "$r रुपैयाँ${p?.let { ", $it पैसा" } ?: ""} तिरियो"
            tag.startsWith("zh") -> "支付" + r + "卢比" + (p?.let { it + "派萨" } ?: "")
            // Paisa-free English wording differs from the received form, e.g. "Rupees 500 paid".
            p == null -> "Rupees $r paid"
            else -> "$r ${rupeeWord(r)} $p $paisaWord paid"
        }
    }

    /** "rupees"/"rupee" by the rupee part only. */
    private fun rupeeWord(rupees: String): String = if (rupees == "1") "rupee" else "rupees"

    /** Speak the received amount using the saved phrase/language (falling back to [PaymentSpeaker.config]). */
    @Synchronized
    fun announce(ctx: Context, amount: String) {
        // Saved phrase and language win. Config only fills in what Store leaves null.
        val cfg = PaymentSpeaker.config
        val template = Store.phrase(ctx) ?: cfg.phraseTemplate
        val tag = Store.localeTag(ctx) ?: cfg.localeTag
        val text = receivedText(template, tag, amount, Store.paisaSound(ctx))
        // Built from the application context, so the shared announcer holds no Activity.
        if (announcer == null) announcer = PaymentAnnouncer(ctx.applicationContext)
        // English fallback line for non-English languages.
        announcer!!.say(text, tag, cfg.repeatCount, englishFallback(ctx, tag, amount))
    }

    /** Speak a "payment SENT" confirmation once, in the selected language, with an English fallback
     *  line for non-English languages. No recipient name is ever included. */
    @Synchronized
    fun announceSent(ctx: Context, amount: String) {
        val tag = Store.localeTag(ctx) ?: PaymentSpeaker.config.localeTag
        if (announcer == null) announcer = PaymentAnnouncer(ctx.applicationContext)
        val paisaWord = Store.paisaSound(ctx)
        // Spoken once. The English line is added only for tags not starting with "en".
        announcer!!.say(sentText(tag, amount, paisaWord), tag, 1,
            if (tag.startsWith("en")) null else sentText("en", amount, paisaWord))
    }

    /** Speak a test alert with the same wording + language as a real payment-received alert, once only,
     *  prefixed so it's recognizably a test. */
    @Synchronized
    fun announceTest(ctx: Context, amount: String) {
        val cfg = PaymentSpeaker.config
        val template = Store.phrase(ctx) ?: cfg.phraseTemplate
        val tag = Store.localeTag(ctx) ?: cfg.localeTag
        // Prefix match, so "ne-NP" and "ne" both pick Nepali. Any other tag gets English wording.
        val prefix = when {
            tag.startsWith("ne") -> "परीक्षण सूचना। "
            tag.startsWith("zh") -> "测试提醒。"
            else -> "Test alert. "
        }
        val text = prefix + receivedText(template, tag, amount, Store.paisaSound(ctx))
        if (announcer == null) announcer = PaymentAnnouncer(ctx.applicationContext)
        val fallback = englishFallback(ctx, tag, amount)
        // The English fallback carries the test prefix too.
        announcer!!.say(text, tag, 1, fallback?.let { "Test alert. $it" })
    }

    /** English version of the received text; null when the language is already English. */
    private fun englishFallback(ctx: Context, tag: String, amount: String): String? =
        if (tag.startsWith("en")) null
        else receivedText(PaymentSpeaker.config.phraseTemplate, "en", amount, Store.paisaSound(ctx))

    /** Release the announcer; the next announcement rebuilds it. */
    @Synchronized
    fun shutdown() {
        // Uses the same lock as the announce calls, so a say in progress finishes before release.
        announcer?.shutdown()
        announcer = null
    }
}
