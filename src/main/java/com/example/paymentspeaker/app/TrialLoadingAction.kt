/*
 * Runs StartTrialAction under withLoading with the key trial, which hands it a done callback.
 */
package com.example.paymentspeaker.app

internal class TrialLoadingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.withLoading("trial", StartTrialAction(activity))
}
