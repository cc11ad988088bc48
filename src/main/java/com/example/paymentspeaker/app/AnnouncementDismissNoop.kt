package com.example.paymentspeaker.app

/** No-op dismiss callback for the update announcement. */
internal object AnnouncementDismissNoop : () -> Unit { override fun invoke() {} }
