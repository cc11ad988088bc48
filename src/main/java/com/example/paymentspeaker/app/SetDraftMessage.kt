package com.example.paymentspeaker.app

/**
 * Writes each value it receives into the draft's message field.
 */
internal class SetDraftMessage(private val draft: MainActivity.AnnDraft) : (String) -> Unit {

    override fun invoke(value: String) {
        draft.message = value
    }
}
