package com.example.paymentspeaker.app

/**
 * Writes each value it receives into the draft's link field.
 */
internal class SetDraftLink(private val draft: MainActivity.AnnDraft) : (String) -> Unit {

    override fun invoke(value: String) {
        draft.link = value
    }
}
