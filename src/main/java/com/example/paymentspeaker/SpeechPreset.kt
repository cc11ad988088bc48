package com.example.paymentspeaker

/** Speech language presets. */
enum class SpeechPreset {
    /**
     * Speaker picks wording by locale-tag prefix, not by these values.
     */
    ENGLISH, NEPALI, CHINESE
}
