package com.example.paymentspeaker

/** Told of each payment this phone announces; set through [PaymentSpeaker.setListener]. */
fun interface PaymentListener {
    /** Called on the main thread. */
    fun onPaymentReceived(event: PaymentEvent)
}
