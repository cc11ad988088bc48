package com.example.paymentspeaker.app

/**
 * Writes each value it receives into the draft's title field.
 */
internal class SetDraftTitle(private val draft: MainActivity.AnnDraft) : (String) -> Unit {

    override fun invoke(value: String) {
        draft.title = value
    }
}
