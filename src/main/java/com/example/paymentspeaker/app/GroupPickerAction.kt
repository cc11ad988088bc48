/*
 * Shows a dialog listing the group names and saves the chosen group's id as collectorGroupId
 * through an admin settings post.
 */
package com.example.paymentspeaker.app

import android.app.AlertDialog
import org.json.JSONObject

/** Lets the admin pick which group's Owner phone receives subscription payments. */
internal class GroupPickerAction(private val groupNames: List<JSONObject>, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // names keeps the order of groupNames, so the tapped index which points straight back to
        // the same group object for its id.
        val names = groupNames.map { it.optString("name") }
        AlertDialog.Builder(activity)
            .setTitle("Which group's Owner phone receives subscription payments?")
            .setItems(names.toTypedArray()) { _, which ->
                activity.adminPost(
                    "/v1/admin/access/settings",
                    JSONObject().put("collectorGroupId", groupNames[which].optString("id")),
                    "Saved",
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
