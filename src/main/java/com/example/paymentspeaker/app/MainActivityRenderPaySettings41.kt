package com.example.paymentspeaker.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class MainActivityRenderPaySettings41(
    private val activity: MainActivity,
    private val key: String,
) : Lambda<Unit>(1), Function1<Double, Unit> {
    override fun invoke(value: Double) {
        // org.json throws for NaN or infinite values. A key "x" with 1.5 yields {"x":1.5}.
        val body = JSONObject().put(key, value)
        activity.adminPost(
            "/v1/admin/access/settings",
            body,
            "Saved"
        )
    }
}
