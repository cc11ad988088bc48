package com.example.paymentspeaker.app

import android.graphics.Bitmap
import android.util.Base64
import com.example.paymentspeaker.PaymentSpeaker
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * Implements the function type that takes a completion callback, so an instance can be passed
 * wherever such a lambda is expected.
 */
internal class PublishAnnouncementsAction(
    private val todo: List<MainActivity.AnnDraft>,
    private val activity: MainActivity,
) : (() -> Unit) -> Unit {
    override fun invoke(done: () -> Unit) {
        // Publishes the drafts one after another; on an error the already sent ones are dropped.
        fun send(index: Int) {
            // Once every draft is sent, the list is reset to one blank draft.
            if (index >= todo.size) {
                activity.toast("Done")
                activity.annDrafts.clear()
                activity.annDrafts.add(MainActivity.AnnDraft())
                activity.loadAnnouncements()
                done()
                return
            }
            // Only title, message and link are trimmed. A null until is written as JSON null
            // rather than left out, so the until key is always present.
            val d = todo[index]
            val body = JSONObject()
                .put("title", d.title.trim())
                .put("message", d.message.trim())
                .put("link", d.link.trim())
                .put("until", d.until ?: JSONObject.NULL)
            when (val pic = d.picture) {
                // A saved announcement with no picture and no picturePath asks the server to
                // remove its image. A new draft sends no image key at all.
                null -> if (d.id != null && d.picturePath == null) {
                    body.put("image", JSONObject().put("remove", true))
                }

                else -> {
                    // The buffer is local to this draft, so each image is encoded on its own and
                    // never mixed with an earlier one.
                    val jpg = ByteArrayOutputStream()
                    // JPEG quality is 85 on a 0–100 scale. NO_WRAP keeps the Base64 on one line
                    // inside the JSON string.
                    pic.compress(Bitmap.CompressFormat.JPEG, 85, jpg)
                    body.put(
                        "image", JSONObject()
                            .put("type", "image/jpeg")
                            .put(
                                "data",
                                Base64.encodeToString(
                                    jpg.toByteArray(),
                                    Base64.NO_WRAP
                                )
                            )
                    )
                }
            }
            // With an id of 7 the path ends in "/7" and updates that announcement. Without an id
            // it creates a new one.
            val path = "/v1/admin/announcements" + (d.id?.let { "/$it" } ?: "")
            // The result value in the callback is ignored, and only err decides whether the chain
            // goes on. Because the next send starts inside the callback, a failure stops the chain
            // before any later draft leaves the device.
            PaymentSpeaker.adminRequest(activity, "ADMIN_KEY_PLACEHOLDER", "POST", path, body) { _, err ->
                if (err != null) {
                    activity.toast("Announcement ${activity.annDrafts.indexOf(d) + 1}: $err")
                    // Only the drafts sent before the failing one are removed. The failed
                    // draft and all later drafts stay for a retry.
                    activity.annDrafts.removeAll(todo.take(index))
                    // The list is never left empty.
                    if (activity.annDrafts.isEmpty()) activity.annDrafts.add(MainActivity.AnnDraft())
                    activity.loadAnnouncements()
                    done()
                } else send(index + 1)
            }
        }
        // done() runs exactly once, either after the last draft or at the first error.
        send(0)
    }
}
