/*
 * Clears stored history, then redraws the activity so the screen shows the change.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

internal class ClearHistoryAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        PaymentSpeaker.clearHistory(activity)
        activity.render()
    }
}
