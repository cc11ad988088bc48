/*
 * Turns TextWatcher into one callback that gets the whole text after each change. The two other
 * callbacks do nothing.
 */
package com.example.paymentspeaker.app

import android.text.Editable
import android.text.TextWatcher

class OnChangeTextWatcher internal constructor(private val onChange: (String) -> Unit) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // A null Editable reaches onChange as an empty string.
        onChange(s?.toString() ?: "")
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
