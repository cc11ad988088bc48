package com.example.paymentspeaker.app

import kotlin.jvm.internal.Lambda

internal class MainActivityRenderAssociate21(
    private val activity: MainActivity,
    private val server: String,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The server value is captured when this action is created, not when it is clicked.
        activity.joinAsAssociate(server)
    }
}
