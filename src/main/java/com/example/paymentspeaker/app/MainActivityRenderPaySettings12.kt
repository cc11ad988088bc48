package com.example.paymentspeaker.app

import kotlin.jvm.internal.Lambda

internal class MainActivityRenderPaySettings12(
    private val upload: () -> Unit,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Runs the upload action captured when this action was built.
        upload()
    }
}
