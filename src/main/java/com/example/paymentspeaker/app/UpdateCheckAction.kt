/*
 * Checks for an update and reports the outcome: an error toast, an up-to-date toast when no
 * version comes back, or a single announcement for the new version.
 */
package com.example.paymentspeaker.app

import com.example.paymentspeaker.Announcement
import com.example.paymentspeaker.PaymentSpeaker

internal class UpdateCheckAction(private val activity: MainActivity) : (() -> Unit) -> Unit {
    override fun invoke(done: () -> Unit) {
        // done runs first on every callback, before any toast or announcement is shown.
        PaymentSpeaker.checkForUpdate(activity) { version, error ->
            done()
            // A non-null version gives the announcement id update-<version>, so 3.4 gives
            // update-3.4, and its dismiss callback does nothing.
            when {
                error != null -> activity.toast(error)
                version == null -> activity.toast("You have the latest version (3.3.2)")
                // Show the available update as an in-app announcement.
                else -> activity.showAnnouncements(
                    listOf(
                        Announcement(
                            id = "update-$version",
                            message = "Wola Wola $version is ready. Tap Open link to install it.",
                            link = "/download",
                            title = "New update available",
                            kind = "update",
                            version = version,
                        ),
                    ),
                    dismiss = AnnouncementDismissNoop,
                )
            }
        }
    }
}
