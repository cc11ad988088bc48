/*
 * Posts this phone's ID to the owner recover endpoint to find the shops linked to it, and returns
 * one MyShop per entry.
 */
package com.example.paymentspeaker

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

internal class FindMyShopsAction(private val serverUrl: String, private val app: Context) : () -> List<MyShop> {
    override fun invoke(): List<MyShop> {
        val base = Http.normalizeUrl(serverUrl)
        val body = JSONObject().put("phoneId", Access.phoneId(app))
        // A reply without a shops array yields an empty list instead of an error.
        val shops = Http.ok(Http.call("POST", "$base/v1/owner/recover", token = null, body = body))
            .optJSONArray("shops") ?: JSONArray()
        return (0 until shops.length()).map { shops.getJSONObject(it) }.map {
            // A missing groupId throws; a missing name becomes empty and a missing associates
            // count becomes 0.
            MyShop(it.getString("groupId"), it.optString("name"), it.optInt("associates"))
        }
    }
}
