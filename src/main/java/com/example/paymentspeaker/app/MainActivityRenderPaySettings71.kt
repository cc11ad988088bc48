package com.example.paymentspeaker.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class MainActivityRenderPaySettings71(
    private val activity: MainActivity,
) : Lambda<Unit>(1), Function1<Long, Unit> {
    override fun invoke(until: Long) {
        // The value is sent as given, with no unit conversion, under existingUntil.
        val body = JSONObject().put("existingUntil", until)
        activity.adminPost(
            "/v1/admin/access/settings",
            body,
            "Saved"
        )
    }
}
