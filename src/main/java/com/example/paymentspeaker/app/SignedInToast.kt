package com.example.paymentspeaker.app

/**
 * Shows a "Signed in" toast on the activity when invoked.
 */
internal class SignedInToast(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.toast("Signed in")
    }
}
