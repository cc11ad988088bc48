/*
 * Immutable snapshot of access status, trial and referral data, prices and payment options, with
 * derived checks computed from it.
 */
package com.example.paymentspeaker

data class AccessInfo(
    val state: String,
    val kind: String,
    val plan: String?,
    val untilMs: Long?,
    val trialUsed: Boolean,
    val trialDays: Int,
    val monthlyPrice: Double,
    val yearlyPrice: Double,
    val hasQr: Boolean,
    val methods: List<String>,
    val payment: AccessPayment?,
    val paidAtMs: Long?,
    val checkedAtMs: Long,
    val referCode: String? = null,
    val referJoined: Int = 0,
    val referMonths: Int = 0,
    val referPaid: Int = 0,
    val inviteApplied: Boolean = false,
    // Google account details.
    val accountEmail: String? = null,
    val accountName: String? = null,
    val googleClientId: String? = null
) {
    /** true when Google sign-in is configured but no account is linked yet */
    val needsGoogle: Boolean get() = googleClientId != null && accountEmail == null
    /**
     * True only for the three listed states when no expiry is set or it is still ahead; the clock
     * is read on every access, so this can later turn false.
     */
    val allowed: Boolean
        get() = (state == "trial" || state == "active" || state == "expiring") &&
                (untilMs == null || System.currentTimeMillis() < untilMs)

    // Whole days remaining, rounded up and never negative.
    fun daysLeft(now: Long = System.currentTimeMillis()): Int? {
        if (untilMs == null) return null
        // Ceiling division: 1 ms left gives (1 + DAY - 1) / DAY = 1; a past expiry is clamped to
        // 0.
        return (((untilMs - now) + DAY - 1) / DAY).toInt().coerceAtLeast(0)
    }

    companion object { const val DAY = 86_400_000L }
}
