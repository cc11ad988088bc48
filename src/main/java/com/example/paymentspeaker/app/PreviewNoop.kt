package com.example.paymentspeaker.app

/** No-op callback for the preview. */
internal object PreviewNoop : () -> Unit { override fun invoke() {} }
