package com.example.paymentspeaker

import kotlin.math.abs

/**
 * Pulls the amount that was actually CREDITED out of a wallet notification and
 * rejects anything that isn't an incoming payment.
 *
 *  1. Ignore a notification outright when it contains any of the [ignoreKeywords]
 *     markers.
 *  2. Treat it as an incoming payment only when it contains a credit keyword; the
 *     amount closest to a credit keyword wins. If nothing looks like a credit,
 *     reject (safer than over-speaking).
 *  3. Reject amounts that are empty, zero, or absurdly long (fat-finger guard).
 */
object AmountParser {

    // The currency marker can sit BEFORE the amount (Rs 1,234.50) or AFTER it (1,234 NPR).
    // We match both forms and then pick the one that sits closest to a credit keyword.
    private val BEFORE = Regex(
        """(?:\b(?:NPR|NRS|Rs)\.?|रु\.?|रू\.?)\s*([0-9][0-9,]*(?:\.[0-9]+)?)""", RegexOption.IGNORE_CASE
    )
    private val AFTER = Regex("""([0-9][0-9,]*(?:\.[0-9]+)?)\s*(?:NPR|NRS)\b""", RegexOption.IGNORE_CASE)

    /**
     * Returns the credited amount as a clean string ("1275" or "1275.50"),
     * or null when this notification should NOT be announced.
     */
    fun parseCredited(
        raw: String,
        creditKeywords: List<String>,
        ignoreKeywords: List<String>,
    ): String? {
        // Digits are normalized before lowercasing and matching, so Devanagari amounts satisfy the
        // [0-9] patterns.
        val text = normalizeDigits(raw)
        val lower = text.lowercase()

        // Rule 1 — ignore non-completed / notification-rules.
        for (kw in ignoreKeywords) {
            if (kw.isNotBlank() && lower.contains(kw.lowercase())) return null
        }

        // Indices of every credit keyword occurrence in the message. No credit
        // keyword at all → not an incoming payment.
        val creditIdx = ArrayList<Int>()
        for (kw in creditKeywords) {
            val k = kw.lowercase()
            if (k.isBlank()) continue
            var i = lower.indexOf(k)
            // Searching from i + 1 records overlapping occurrences of the same keyword too.
            while (i >= 0) { creditIdx.add(i); i = lower.indexOf(k, i + 1) }
        }
        if (creditIdx.isEmpty()) return null

        // Candidate amounts from both currency-marker forms.
        val candidates = ArrayList<Pair<Int, String>>()
        for (m in BEFORE.findAll(text)) candidates.add(m.range.first to m.groupValues[1])
        for (m in AFTER.findAll(text)) candidates.add(m.range.first to m.groupValues[1])
        if (candidates.isEmpty()) return null

        // Pick the amount whose position is closest to a credit keyword.
        var bestDist = Int.MAX_VALUE
        var best: String? = null
        for ((pos, value) in candidates) {
            var dist = Int.MAX_VALUE
            // Distance runs from the match start (the marker for BEFORE, the digits for AFTER) to
            // each keyword start.
            for (k in creditIdx) dist = minOf(dist, abs(k - pos))
            // A strict comparison means ties keep the earlier candidate, so BEFORE matches beat
            // AFTER matches.
            if (dist < bestDist) { bestDist = dist; best = value }
        }
        return best?.let { clean(it) }
    }

    /** Strip thousands separators, drop leading zeros; invalid/zero/huge → null. */
    internal fun clean(number: String): String? {
        val dec = number.replace(",", "")
        val parts = dec.split(".")
        // "007" becomes "7", and "0.50" leaves "0" as rupees.
        var rupees = parts[0].trimStart('0')
        if (rupees.isEmpty()) rupees = "0"
        // Length is counted after leading zeros are stripped, so 11 or more significant digits are
        // rejected.
        if (rupees.length > 10) return null          // reject silly numbers (fat-finger guard)
        // Extra decimals are cut, not rounded: "12.345" gives "12.34". One digit is padded, so
        // "12.5" gives "12.50" (50 paisa).
        val decimal = parts.getOrNull(1)?.take(2)?.padEnd(2, '0')
        // "12.00" yields "12", while "12.50" keeps "12.50".
        val hasPaisa = decimal != null && !decimal.all { it == '0' }
        if (rupees == "0" && !hasPaisa) return null  // zero is not a payment
        return if (hasPaisa) "$rupees.$decimal" else rupees
    }

    /**
     * Some phones (Nepali locales) deliver the notification with Devanagari digits
     * ("४५०"). Map them to ASCII so the digit regex above can read the amount.
     * Safe: every Devanagari digit maps 1:1.
     */
    private fun normalizeDigits(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            val c = ch.code
            // U+0966..U+096F are Devanagari zero to nine, so c - 0x966 is 0..9.
            if (c in 0x966..0x96F) sb.append(('0' + (c - 0x966))) else sb.append(ch)
        }
        return sb.toString()
    }

    /** Splits a parsed amount ("1260" / "520.50") into rupees + paisa. */
    fun rupeesAndPaisa(amount: String): Pair<String, String?> {
        val dot = amount.indexOf('.')
        if (dot < 0) return amount to null
        // "520.05" gives paisa "5", and "520.00" gives null.
        val paisa = amount.substring(dot + 1).take(2).toIntOrNull() ?: 0
        val rupees = amount.substring(0, dot)
        return rupees to (if (paisa != 0) paisa.toString() else null)
    }

    /** Human-readable amount, e.g. "1260" -> "1260", "520.50" -> "520 and 50 paisa". */
    fun spoken(amount: String, localeTag: String = ""): String {
        // Chinese locales get the amount as-is, without the paisa suffix.
        if (localeTag.startsWith("zh")) return amount
        val dot = amount.indexOf('.')
        if (dot < 0) return amount
        // "520.05" is spoken as "520 and 5 paisa".
        val paisa = amount.substring(dot + 1).toIntOrNull() ?: return amount
        return "${amount.substring(0, dot)} and $paisa paisa"
    }
}
