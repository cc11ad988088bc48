/*
 * Defers Access.cancelPay for the context into a no-argument callable returning AccessInfo.
 */
package com.example.paymentspeaker

import android.content.Context

internal class CancelPaymentAction(private val app: Context) : () -> AccessInfo {
    override fun invoke(): AccessInfo = Access.cancelPay(app)
}
