/*
 * Defers applying an invite code through Access.applyInvite into a no-argument callable returning
 * AccessInfo.
 */
package com.example.paymentspeaker

import android.content.Context

internal class ApplyInviteCodeAction(private val app: Context, private val code: String) : () -> AccessInfo {
    override fun invoke(): AccessInfo = Access.applyInvite(app, code)
}
