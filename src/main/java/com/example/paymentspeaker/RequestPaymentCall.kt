/*
 * Wraps Access.pay for the given plan as a call returning AccessInfo.
 */
package com.example.paymentspeaker

import android.content.Context

internal class RequestPaymentCall(private val app: Context, private val plan: String) : () -> AccessInfo {
    override fun invoke(): AccessInfo = Access.pay(app, plan)
}
