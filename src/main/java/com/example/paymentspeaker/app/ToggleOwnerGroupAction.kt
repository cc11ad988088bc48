package com.example.paymentspeaker.app

/**
 * Adds or removes id in openGroups based on the open value given at construction, then redraws the
 * activity.
 */
internal class ToggleOwnerGroupAction(
    private val open: Boolean,
    private val activity: MainActivity,
    private val id: String
) : () -> Unit {

    override fun invoke() {
        if (open) {
            activity.openGroups.remove(id)
        } else {
            activity.openGroups.add(id)
        }
        activity.render()
    }
}
