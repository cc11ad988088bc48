package com.example.paymentspeaker.app

/** Flips the speak-sent setting, keeping speak-received as it is. */
internal class SpeakSentToggleAction(private val received: Boolean, private val sent: Boolean, private val activity: MainActivity) : () -> Unit {
    /**
     * Invoking twice sets the same value again; it does not toggle back.
     */
    override fun invoke() = MainActivity.applySpeakToggles(activity, received, !sent)
}
