/*
 * Removes the stored sender, clears the activity's editing state, confirms with a toast, then goes
 * back to the page held in senderReturnPage.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

internal class SenderDeleteAction(private val activity: MainActivity, private val old: String) : () -> Unit {
    override fun invoke() {
        PaymentSpeaker.removeSender(activity, old)
        activity.editingSender = null
        activity.toast("Sender deleted")
        activity.go(activity.senderReturnPage)
    }
}
