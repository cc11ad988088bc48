package com.example.paymentspeaker.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class MainActivityRenderPaySettings61(
    private val activity: MainActivity,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(days: Int) {
        // Only trialDays is sent. For example, 14 yields {"trialDays":14}.
        val body = JSONObject().put("trialDays", days)
        activity.adminPost(
            "/v1/admin/access/settings",
            body,
            "Saved"
        )
    }
}
