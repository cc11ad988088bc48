/*
 * Wraps a prepared upload lambda so it can be passed on as a plain action.
 */
package com.example.paymentspeaker.app

internal class UploadQrAction(
    private val upload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Runs the upload action captured when this action was built.
        upload()
    }
}
