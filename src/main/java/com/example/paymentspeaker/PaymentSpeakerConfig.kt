package com.example.paymentspeaker

/**
 * Configuration for the payment speaker.
 *
 * All values have defaults; override any subset when building the object.
 */
data class PaymentSpeakerConfig(
    /** Base URL of the server. Null when none is configured. */
    val serverUrl: String? = null,

    /** Device-signup key. Null when none is configured. */
    val signupKey: String? = null,

    /** Substrings that classify a notification as a credit/payment. */
    val creditKeywords: List<String> = DEFAULT_CREDIT_KEYWORDS,

    /** Substrings that mark a notification as irrelevant. */
    val ignoreKeywords: List<String> = DEFAULT_IGNORE_KEYWORDS,

    /** Template for the spoken phrase; {amount} is replaced with the formatted amount. */
    val phraseTemplate: String = "Rupees {amount} received",

    /** Locale used for speaking the amount. */
    val localeTag: String = "en-IN",

    /** How many times each notification is spoken. */
    val repeatCount: Int = 1,

    /** Maximum age of an event, in milliseconds. */
    val maxEventAgeMs: Long = 600000L,

    /** Window, in milliseconds, within which duplicate events are suppressed. */
    val dedupWindowMs: Long = 60000L,

    /** Restrict to these package names. */
    val notificationPackages: Set<String> = emptySet(),

    /** Foreground-service notification title. */
    val serviceNotificationTitle: String = "Wola Wola",

    /** Foreground-service notification icon resource. */
    val notificationIconRes: Int = 0,

    /** Whether payment notifications are enabled. */
    val paymentNotifications: Boolean = true,

    /**
     * Optional extractor overriding the built-in amount parsing. Given a notification
     * body, return the amount string to speak.
     */
    val customParser: ((String) -> String?)? = null
) {
    /**
     * Shared defaults, so every config that leaves a list unset points to the same list instance.
     */
    companion object {
        /**
         * Default for creditKeywords: lowercase English terms plus Devanagari ones.
         */
        val DEFAULT_CREDIT_KEYWORDS = listOf(
            "credited", "received", "deposited", "paid you", "added to your",
            // Devanagari terms for payment received
            "प्राप्त", "जम्मा", "क्रेडिट"
        )

        /**
         * No property of this class takes this list as its default. "debited" and "withdrawn" also
         * appear in the ignore defaults.
         */
        val DEFAULT_DEBIT_KEYWORDS = listOf(
            "debited", "withdrawn", "paid to", "sent to", "transferred",
            "send money", "deducted", "payment of",
            // Devanagari terms for payment sent
            "डेबिट", "भुक्तानी", "खर्च"
        )

        /**
         * Both "withdrawn" and "withdrawal" are listed because neither is a substring of the
         * other. Overriding ignoreKeywords also drops the debit terms listed here.
         */
        val DEFAULT_IGNORE_KEYWORDS = listOf(
            "otp", "one time", "verification", "password",
            "debited", "withdrawn", "withdrawal"
        )
    }
}
