/*
 * Wraps Access.startTrial as a no-argument call returning AccessInfo.
 */
package com.example.paymentspeaker

import android.content.Context

internal class StartTrialCall(private val app: Context) : () -> AccessInfo {
    override fun invoke(): AccessInfo = Access.startTrial(app)
}
