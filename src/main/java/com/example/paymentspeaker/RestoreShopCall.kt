/*
 * Recovers one owner shop by group id and phone id, then moves the service onto it: stop, save the
 * owner session, replay the shop's events into the local log, and start again. Returns the shop
 * name, which defaults to "My shop".
 */
package com.example.paymentspeaker

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Recovers an owner shop by groupId; its events are replayed into the local log. */
internal class RestoreShopCall(
    private val serverUrl: String,
    private val app: Context,
    private val groupId: String,
) : () -> String {

    override fun invoke(): String {
        val url = Http.normalizeUrl(serverUrl)
        val res = Http.ok(Http.call(
            "POST", "$url/v1/owner/recover", null, JSONObject()
                .put("phoneId", Access.phoneId(app))
                .put("groupId", groupId),
        ))
        val name = res.optString("name", "My shop")
        PaymentSpeaker.stopService(app)
        Store.saveSession(app, Role.OWNER, url, res.getString("ownerToken"), null, name)
        // Each event is recorded with source "server" and this shop's name. A missing events array
        // replays nothing.
        val events = res.optJSONArray("events") ?: JSONArray()
        for (i in 0 until events.length()) {
            val ev = events.getJSONObject(i)
            Pipeline.recordPayment(
                app, ev.optString("amount"), ev.optString("sender"),
                "server", ev.optLong("ts"), shop = name,
            )
        }
        PaymentSpeaker.startService(app)
        return name
    }
}
