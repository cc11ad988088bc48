package com.example.paymentspeaker.app

/**
 * Opens or closes the settings section named by key, then redraws. The choice depends on the open
 * value given at construction, not on what openSettings holds now.
 */
internal class ToggleFoldAction(
    private val open: Boolean,
    private val activity: MainActivity,
    private val key: String
) : () -> Unit {

    override fun invoke() {
        if (open) {
            activity.openSettings.remove(key)
        } else {
            activity.openSettings.add(key)
        }
        activity.render()
    }
}
