/*
 * Builds an invite text containing the referral code and hands it to the system share chooser.
 */
package com.example.paymentspeaker.app

import android.content.Intent

internal class ReferShareAction(private val code: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val message = "Hi,\nI use Wola Wola: it speaks every payment out loud in the shop.\n" +
            "Install it and enter my invite code $code when you open it. " +
            "You get the 1-month free trial plus 1 extra month for using my code, so 2 months free! " +
            "(I get a month too when you upgrade.)"
        // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that accepts
        // shared text.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)
        activity.startActivity(Intent.createChooser(send, "Share invite"))
    }
}
