package com.example.paymentspeaker.app

import android.app.AlertDialog
import com.example.paymentspeaker.PaymentSpeaker
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Runs when an app is picked: it registers the app and then prompts for notification access if
 * that access is still missing.
 */
internal class MainActivityPickPaymentAppFill1(
    private val activity: MainActivity,
    private val name: String,
    private val pkg: String,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        PaymentSpeaker.apply { PaymentSpeaker.addPaymentApp(activity, name, pkg) }
        activity.toast("$name added")
        // The check comes after the app is added, so both toasts can appear in sequence.
        val granted = with(PaymentSpeaker) { PaymentSpeaker.hasNotificationAccess(activity) }
        if (!granted) {
            activity.toast("Now allow notification access")
        }
        // The safe call skips dismissal while the dialog reference is still unset.
        dialog.element?.dismiss()
        activity.render()
    }
}
