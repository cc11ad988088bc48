/*
 * Defers loading the QR bytes for one payment method through Access.qr into a no-argument
 * callable.
 */
package com.example.paymentspeaker

import android.content.Context

internal class LoadPaymentQrAction(private val app: Context, private val method: String) : () -> ByteArray {
    override fun invoke(): ByteArray = Access.qr(app, method)
}
