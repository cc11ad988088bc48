package com.example.paymentspeaker.app

import com.example.paymentspeaker.PaymentSpeaker

/** Signs in with the Google token, then runs [action] and restores from the returned info. */
internal class GoogleSignInAction(private val activity: MainActivity, private val done: () -> Unit, private val action: () -> Unit) : (String?, String?) -> Unit {
    override fun invoke(token: String?, message: String?) {
        if (token == null) {
            // No token: show the message, if any.
            activity.message = message
            if (message != null) activity.toast(message)
            done()
            return
        }
        // message is set to the error, so a success clears it to null; done() runs before action
        // and restore.
        PaymentSpeaker.signInWithGoogle(activity, token) { info, error ->
            activity.message = error
            done()
            // action runs before autoRestore; a null info skips the restore.
            if (error != null) activity.toast(error) else { action(); if (info != null) activity.autoRestore(info) }
        }
    }
}
