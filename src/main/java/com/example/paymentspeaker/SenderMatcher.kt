package com.example.paymentspeaker

/**
 * Allowlist matching for SMS senders. Entries are either phone numbers or alphanumeric sender IDs
 * (brands like "eSewa").
 *
 * - **Phone** entry: matches only a phone-number sender with the same national number, so "+977 98…"
 *   and "98…" are the same number.
 * - **Alphanumeric** entry: matches as a substring of the whole sender string, e.g. entry "eSewa"
 *   matches sender "eSewa-HB".
 * - An **empty** allowlist allows all senders.
 */
object SenderMatcher {

    fun allowed(sender: String, addresses: List<String>): Boolean {
        // Blank entries are dropped first, so a list holding only blanks allows every sender.
        val entries = addresses.filter { it.isNotBlank() }
        if (entries.isEmpty()) return true
        return entries.any { matches(sender, it) }
    }

    fun matches(sender: String, address: String): Boolean {
        val e = address.trim()
        if (e.isEmpty()) return false
        return if (isPhone(e)) {
            // A phone-number entry only matches a phone-number sender, never an alphanumeric one.
            if (!isPhone(sender)) false else national(sender) == national(e)
        } else {
            // Alphanumeric entry matches as a substring of the sender (case/space-insensitive).
            compact(sender).contains(compact(e))
        }
    }

    /**
     * Stable key for an address, used for uniqueness and labelling. Normalizes a phone entry the same way
     * [matches] does, so "+977 98…" and "98…" share a key and dedupe.
     */
    fun key(address: String): String = if (isPhone(address)) national(address) else compact(address)

    /**
     * Uppercase with whitespace removed, so entry "e sewa" matches sender "ESEWA-HB".
     */
    private fun compact(s: String): String = s.uppercase().filterNot { it.isWhitespace() }

    /** Looks like a phone number: only digits and + - ( ) spaces, with at least 5 digits. Alphanumeric IDs fail this. */
    private fun isPhone(s: String): Boolean {
        val t = s.trim()
        if (t.isEmpty()) return false
        if (!t.all { it.isDigit() || it in "+-() " }) return false
        // Fewer than 5 digits counts as alphanumeric, e.g. "12-34" has only 4.
        return t.count { it.isDigit() } >= 5
    }

    /**
     * Normalize a phone number to its national digits so the same number matches regardless of
     * formatting or country code.
     */
    private fun national(s: String): String {
        var acc = s.filter { it.isDigit() }
        // An international 00 prefix goes first, so "00977…" then loses 977 below.
        if (acc.startsWith("00")) acc = acc.substring(2)
        // The length check keeps a bare 10-digit number intact. "+977 9812345678" gives 13 digits,
        // stripped to "9812345678".
        if (acc.startsWith("977") && acc.length > 10) acc = acc.substring(3)  // strip +977 country code
        return acc
    }
}
