/*
 * Checks the plain text rules that the payment jobs rest on, with no Android runtime: finding the
 * credited amount in a message, tidying an amount and splitting it into rupees and paisa, matching
 * a message sender against the configured entries, and building the spoken sentence for each
 * language. The `credited` helper fixes both keyword lists to the config defaults, so every parse
 * case runs against the same credit and ignore words.
 */
package com.example.paymentspeaker

import com.example.paymentspeaker.PaymentSpeakerConfig.Companion.DEFAULT_CREDIT_KEYWORDS
import com.example.paymentspeaker.PaymentSpeakerConfig.Companion.DEFAULT_IGNORE_KEYWORDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under every payment job: reading the amount, matching the sender, the spoken text. */
class ParsingRulesTest {
    private fun credited(text: String) = AmountParser.parseCredited(text, DEFAULT_CREDIT_KEYWORDS, DEFAULT_IGNORE_KEYWORDS)

    @Test
    fun amountParserTakesTheCreditedAmountOnly() {
        assertEquals("1234.50", credited("Rs 1,234.50 credited to your account"))
        assertEquals("1000", credited("1,000 NPR received from Ram"))
        // The amount nearest the credit keyword wins over a balance further away.
        assertEquals("200", credited("Your balance is NPR 5000. Rs 200 received from Sita"))
        // Devanagari digits are read as ordinary digits, so the result comes back as the ASCII
        // "450".
        assertEquals("450", credited("रु ४५० प्राप्त भयो"))
        // An ignore keyword in the text turns the whole message into null, even though a credit
        // word and an amount are both present.
        assertNull(credited("Your OTP is 1234 for Rs 500 received"))
        // A sent message has no credit keyword, so no amount is taken from it.
        assertNull(credited("Rs 500 sent to Hari"))
        assertNull(credited("Payment received, thank you"))
        // A zero amount counts as no payment.
        assertNull(credited("Rs 0.00 credited"))
    }

    @Test
    fun amountCleaningAndSplitting() {
        assertEquals("12", AmountParser.clean("12.00"))
        // Only two decimals are kept, and the result is 12.34 rather than 12.35.
        assertEquals("12.34", AmountParser.clean("12.345"))
        assertEquals("7", AmountParser.clean("007"))
        // An eleven-digit amount is out of range and gives null.
        assertNull(AmountParser.clean("12345678901"))
        // The paisa part comes back unpadded, so "05" becomes "5".
        assertEquals("520" to "5", AmountParser.rupeesAndPaisa("520.05"))
        // Because clean pads "520.5" to two decimals, the paisa part reads "50" and not "5".
        assertEquals("520" to "50", AmountParser.rupeesAndPaisa(AmountParser.clean("520.5")!!))
        assertEquals("520" to null, AmountParser.rupeesAndPaisa("520.00"))
    }

    @Test
    fun senderMatcherRules() {
        // Entries that are blank count as no entries, so any sender is allowed.
        assertTrue(SenderMatcher.allowed("anyone", listOf(" ", "")))
        // The country prefix, in either its "+977" or its "00977" form, and any spaces or dashes
        // are dropped before the digits are compared.
        assertTrue(SenderMatcher.matches("+977 9812345678", "9812345678"))
        assertTrue(SenderMatcher.matches("009779812345678", "98123-45678"))
        assertFalse(SenderMatcher.matches("9812345679", "9812345678"))
        assertFalse(SenderMatcher.matches("ESEWA", "9812345678"))
        // Names are compared without case or spaces, so "e sewa" is found inside "ESEWA-HB".
        assertTrue(SenderMatcher.matches("ESEWA-HB", "e sewa"))
        // Fewer than five digits is an alphanumeric ID, matched as a substring.
        assertTrue(SenderMatcher.matches("X12-34Y", "12-34"))
        assertEquals(SenderMatcher.key("+977 98123 45678"), SenderMatcher.key("9812345678"))
        assertFalse(SenderMatcher.allowed("BANK", listOf("9812345678")))
    }

    @Test
    fun spokenSentences() {
        assertEquals("Rupees 1500 received", Speaker.receivedText("Rupees {amount} received", "en-IN", "1500"))
        // When the amount has paisa, the template "x" is not used and a built sentence takes its
        // place, with "rupee" in the singular for 1 and the paisa word taken from the last
        // argument.
        assertEquals("1 rupee 50 pie sa received", Speaker.receivedText("x", "en-IN", "1.50", "pie sa"))
        assertEquals("500 रुपैयाँ, 5 पैसा प्राप्त भयो", Speaker.receivedText("x", "ne-NP", "500.05"))
        assertEquals("Rupees 500 paid", Speaker.sentText("en-IN", "500"))
        // The language tag chooses the sentence for sent payments as well.
        assertEquals("支付20卢比", Speaker.sentText("zh-CN", "20"))
    }
}
