package com.example.paymentspeaker

/**
 * Generic callback, invoked with either a value (error == null) or an error
 * message (value == null).
 */
fun interface ApiCallback<T> {
    /**
     * Called on the main thread when delivered through Bg.run.
     */
    fun onResult(value: T?, error: String?)
}
