/*
 * Maps an SmsSender to its address, unchanged, as a CharSequence.
 */
package com.example.paymentspeaker

internal object AllowedSenderAddress : (SmsSender) -> CharSequence {
    override fun invoke(sender: SmsSender): CharSequence = sender.address
}
