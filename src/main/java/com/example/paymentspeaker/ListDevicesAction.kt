/*
 * Fetches the owner's devices with the session's owner token and builds one DeviceInfo for each
 * JSON entry. Before returning the list, it records in Store whether any device has shareSent set.
 */
package com.example.paymentspeaker

import android.content.Context

internal class ListDevicesAction(private val app: Context) : () -> List<DeviceInfo> {
    override fun invoke(): List<DeviceInfo> {
        val (base, owner) = PaymentSpeaker.session(app)
        // getJSONArray throws when the reply has no devices array, unlike the optional fields read
        // below.
        val arr = Http.ok(Http.call("GET", "$base/v1/devices", token = owner, body = null)).getJSONArray("devices")
        val devices = buildList {
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                // A lastSeen that is missing or JSON null becomes null. Absent name, online and
                // shareSent default to "Speaker", false and false.
                add(
                    DeviceInfo(
                        id = d.getString("id"),
                        name = d.optString("name", "Speaker"),
                        online = d.optBoolean("online", false),
                        lastSeenMs = if (d.isNull("lastSeen")) null else d.optLong("lastSeen"),
                        shareSent = d.optBoolean("shareSent", false),
                    ),
                )
            }
        }
        // An empty device list stores false.
        Store.setShareSent(app, devices.any { it.shareSent })
        return devices
    }
}
