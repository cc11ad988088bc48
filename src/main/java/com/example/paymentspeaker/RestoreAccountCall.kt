/*
 * Restores this phone's sessions from one server response keyed by its phone id. The service is
 * stopped first. An owner block then saves an owner session and replays its events into the local
 * payment log. The first associate, if any, saves a listener session after that. The service
 * restarts only if a role ends up stored.
 */
package com.example.paymentspeaker

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Signs the phone back in server-side and returns everything the recovery
 * dialog needs; on the owner branch the session is already saved.
 */
internal class RestoreAccountCall(
    private val serverUrl: String,
    private val app: Context,
) : () -> RestoreResult {

    override fun invoke(): RestoreResult {
        val url = Http.normalizeUrl(serverUrl)

        val res = Http.ok(
            Http.call("POST", "$url/v1/account/restore", null, JSONObject().put("phoneId", Access.phoneId(app)))
        )
        // This runs only after Http.ok has accepted the restore response, and before any session
        // is written.
        PaymentSpeaker.stopService(app)

        val owner = res.optJSONObject("owner")
        val ownerName = owner?.optString("name", "My shop")
        if (owner != null) {
            Store.saveSession(
                app, Role.OWNER, url,
                owner.getString("ownerToken"),
                null,
                ownerName,
            )
            val events = owner.optJSONArray("events") ?: JSONArray()
            for (i in 0 until events.length()) {
                val ev = events.getJSONObject(i)
                Pipeline.recordPayment(
                    app, ev.optString("amount"), ev.optString("sender"),
                    "server", ev.optLong("ts"), shop = ownerName!!,
                )
            }
        }

        val choices = res.optJSONArray("ownerChoices") ?: JSONArray()
        val associates = res.optJSONArray("associates") ?: JSONArray()
        // Only the first associate entry is used, so with three associates, entries 1 and 2 are
        // ignored. A missing groupName becomes an empty string.
        val associateName: String? = if (associates.length() > 0) {
            val a = associates.getJSONObject(0)
            val g = a.optString("groupName", "")
            Store.saveSession(
                app, Role.LISTENER, url,
                a.getString("deviceToken"),
                a.optString("deviceId"),
                g,
            )
            g
        } else null

        // This checks the stored role, not the response, so with neither block the previously
        // stored role decides the restart.
        if (Store.role(app) != Role.NONE) PaymentSpeaker.startService(app)

        // A choice missing groupId throws. A missing name or associates count defaults to an empty
        // string or zero.
        val shops = (0 until choices.length()).map {
            choices.getJSONObject(it).run {
                MyShop(getString("groupId"), optString("name"), optInt("associates"))
            }
        }
        // ownerName is null without an owner block, associateName is null without associates.
        return RestoreResult(ownerName, shops, associateName)
    }
}
