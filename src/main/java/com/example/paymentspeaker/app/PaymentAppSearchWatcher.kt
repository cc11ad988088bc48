/*
 * Rebuilds the payment app list after every change to the search text by calling
 * MainActivity.fillPaymentAppList with the views, apps, hints and holders it was built with.
 */
package com.example.paymentspeaker.app

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PaymentAppSearchWatcher internal constructor(
    private val list: LinearLayout,
    private val search: EditText,
    private val apps: List<Pair<String, String>>,
    private val showAll: Ref.BooleanRef,
    private val activity: MainActivity,
    private val hints: List<String>,
    private val dialog: Ref.ObjectRef<AlertDialog?>
) : TextWatcher {

    override fun afterTextChanged(e: Editable?) {
        // The Editable argument is unused; the search field itself is passed on instead.
        MainActivity.fillPaymentAppList(list, search, apps, showAll, activity, hints, dialog)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
