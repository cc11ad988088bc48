package com.example.paymentspeaker.app

/**
 * Clears both a draft's picture and its picturePath together, then redraws the activity to show
 * the change.
 */
internal class ClearDraftPicture(
    private val draft: MainActivity.AnnDraft,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        draft.picture = null
        draft.picturePath = null
        activity.render()
    }
}
