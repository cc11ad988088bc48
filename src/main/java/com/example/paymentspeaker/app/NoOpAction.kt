package com.example.paymentspeaker.app

/**
 * One shared instance, usable wherever a callback is required.
 */
internal object NoOpAction : () -> Unit {

    // Intentionally does nothing
    override fun invoke() {}
}
