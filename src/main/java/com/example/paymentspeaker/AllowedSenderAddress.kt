package com.example.paymentspeaker

/**
 * Reduces a sender to its address; no other sender field is used.
 */
private object AllowedSenderAddress : (SmsSender) -> CharSequence {
    override fun invoke(sender: SmsSender): CharSequence = sender.address
}
