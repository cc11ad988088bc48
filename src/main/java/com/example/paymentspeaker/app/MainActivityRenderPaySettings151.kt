package com.example.paymentspeaker.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class MainActivityRenderPaySettings151(
    private val activity: MainActivity,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The body is empty because the path alone names the clear action.
        activity.adminPost(
            "/v1/admin/access/unmatched/clear",
            JSONObject(),
            "Cleared"
        )
    }
}
