/*
 * Click handler that adds a payment app by name and package and shows a toast for it, then
 * dismisses the dialog and redraws the activity.
 */
package com.example.paymentspeaker.app

import android.app.AlertDialog
import com.example.paymentspeaker.PaymentSpeaker
import kotlin.jvm.internal.Ref

internal class AddPaymentAppAction(
    private val activity: MainActivity,
    private val name: String,
    private val pkg: String,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
) : () -> Unit {
    override fun invoke() {
        PaymentSpeaker.addPaymentApp(activity, name, pkg)
        activity.toast("$name added")
        if (!PaymentSpeaker.hasNotificationAccess(activity)) {
            activity.toast("Now allow notification access")
        }
        // The reference may still hold null, in which case the safe call skips dismissing.
        dialog.element?.dismiss()
        activity.render()
    }
}
