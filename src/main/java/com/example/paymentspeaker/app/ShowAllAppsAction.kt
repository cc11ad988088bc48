/*
 * Switches a payment-app picker from its shorter list to every app. It sets the showAll flag and
 * rebuilds the rows through MainActivity.fillPaymentAppList. The Ref wrappers let the flag and the
 * dialog reference be shared with the code that built the picker.
 */
package com.example.paymentspeaker.app

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ShowAllAppsAction(
    private val showAll: Ref.BooleanRef,
    private val layout: LinearLayout,
    private val search: EditText,
    private val apps: List<Pair<String, String>>,
    private val activity: MainActivity,
    private val hints: List<String>,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the refill so that it sees the change. Because the Ref is shared,
        // later refills also keep showing all apps.
        showAll.element = true
        // Redraws the list in the same dialog with the same search field, apps and hints.
        MainActivity.fillPaymentAppList(
            layout,
            search,
            apps,
            showAll,
            activity,
            hints,
            dialog
        )
    }
}
