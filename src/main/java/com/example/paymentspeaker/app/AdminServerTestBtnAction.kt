/*
 * Asks the server at the current address whether it answers, and sets the activity's serverFlash
 * to true on success or false on error.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

internal class AdminServerTestBtnAction(
    private val current: String?,
    private val activity: MainActivity
) : (() -> Unit) -> Unit {

    override fun invoke(done: () -> Unit) {
        // A null current is sent as an empty string, and done runs as soon as the flash is set,
        // without waiting for it to clear.
        PaymentSpeaker.checkServer(current ?: "") { _, error ->
            activity.serverFlash = error == null
            // Clear the result flash again after three seconds
            activity.handler.postDelayed({
                activity.serverFlash = null
                // The flash is always cleared, but the screen is redrawn only if the admin page is
                // still showing.
                if (activity.page == MainActivity.Page.ADMIN) {
                    activity.render()
                }
            }, 3000L)
            done()
        }
    }
}
